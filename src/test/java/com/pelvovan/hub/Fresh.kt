package com.pelvovan.hub

import android.app.AlertDialog
import android.app.Application
import android.view.View
import android.view.ViewGroup
import com.pelvovan.hub.sync.SyncManager
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** Puts the app in the state of a device with no data: stores, logins, keys, pages and sync. */
object Fresh {
    fun device(): Application {
        val app = RuntimeEnvironment.getApplication()
        app.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        app.getSharedPreferences("hub-sync", 0).edit().clear().commit()
        TestKeyStore.install()
        TestKeyStore.keys.clear()
        StoreRepo.useForTests(StoreRepo(app))
        CredentialVault.useForTests(CredentialVault(File(app.filesDir, "credentials.json"), KeystoreBox()))
        SyncManager::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        Profiles.testBypass = true
        WebPool.resetForTests()
        HubLock.unlocked = false
        return app
    }
}

/** [v] and every view below it. */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** The dialog shown last, once its show listeners have run. */
fun dialog(): AlertDialog { ShadowLooper.idleMainLooper(); return ShadowAlertDialog.getLatestAlertDialog() }

/** Presses the dialog's positive button. */
fun ok(d: AlertDialog) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper() }

/** Runs the main looper until [cond] holds, for work finishing on other threads. */
fun waitFor(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!cond() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
    assertTrue(cond())
}
