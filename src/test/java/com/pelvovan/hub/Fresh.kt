package com.pelvovan.hub

import android.app.Application
import com.pelvovan.hub.sync.SyncManager
import java.io.File
import org.robolectric.RuntimeEnvironment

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
