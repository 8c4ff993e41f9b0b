package com.pelvovan.hub

import com.pelvovan.hub.sync.SyncManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.DriveStandIn

/** Sync through SyncManager and DriveRest against the Drive stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var drive: DriveStandIn

    @Before fun up() {
        TestKeyStore.install()
        drive = DriveStandIn("tok", "owner@example.test").start()
        System.setProperty("hub.drive.base", drive.base)
        Profiles.testBypass = true
        newDevice()
    }

    @After fun down() { drive.stop(); System.clearProperty("hub.drive.base") }

    /** Starts this device over with no data, as a second device would. */
    private fun newDevice() {
        app.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        app.getSharedPreferences("hub-sync", 0).edit().clear().commit()
        StoreRepo.useForTests(StoreRepo(app))
        CredentialVault.useForTests(CredentialVault(File(app.filesDir, "credentials.json"), KeystoreBox()))
        SyncManager::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
    }

    private fun await(op: ((String?) -> Unit) -> Unit): String? {
        var done = false; var code: String? = null
        op { code = it; done = true }
        val end = System.currentTimeMillis() + 20_000
        while (!done && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertTrue("no answer", done)
        return code
    }

    private fun names() = StoreRepo.get(app).list().map { it.name }.sorted()

    @Test fun connectSyncsAndASecondDeviceMergesItsStores() {
        StoreRepo.get(app).add("Cafe", "", "", "", null)
        val sync = SyncManager.get(app)
        assertNull(await { sync.onConnected("tok", done = it) })
        assertEquals("owner@example.test", sync.status().email)
        newDevice()
        StoreRepo.get(app).add("Bar", "", "", "", null)
        val second = SyncManager.get(app)
        assertEquals("NEEDS_DECISION", await { second.onConnected("tok", done = it) })
        assertNull(await { second.resolveDecision("merge", it) })
        assertEquals(listOf("Bar", "Cafe"), names())
    }
}
