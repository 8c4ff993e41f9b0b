package com.pelvovan.hub

import android.accounts.AccountManager
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import com.pelvovan.hub.sync.GoogleAuth
import com.pelvovan.hub.sync.SyncManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.DriveStandIn

/** SettingsActivity's backup and sync jobs; sync runs through SyncManager and DriveRest against the Drive stand-in in stubs/,
 *  and connecting signs in through ShadowIdentity. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var drive: DriveStandIn

    @Before fun up() {
        // The token and email must match what tests grant through ShadowIdentity and pass to
        // onConnected, because any other bearer token gets 401.
        drive = DriveStandIn("tok", "owner@example.test").start()
        System.setProperty("hub.drive.base", drive.base)
        newDevice()
    }

    /**
     * Clearing the property keeps a later test from reaching this server after it has stopped.
     */
    @After fun down() { drive.stop(); System.clearProperty("hub.drive.base") }

    /** Starts this device over with no data, as a second device would. */
    private fun newDevice() { Fresh.device() }

    /**
     * op gets a callback that records its argument and sets done. waitFor polls that flag, so the
     * code is read only after the callback has run.
     */
    private fun await(op: ((String?) -> Unit) -> Unit): String? {
        var done = false; var code: String? = null
        op { code = it; done = true }
        waitFor { done }
        return code
    }

    /**
     * setup() runs the activity through create, start and resume, so its views exist before press
     * searches them.
     */
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun press(a: Activity, label: Int) {
        // The wait covers buttons that appear only after async work updates the screen. The same
        // label search then clicks the first match.
        waitFor { views(a.window.decorView).any { it is Button && it.text == a.getString(label) } }
        views(a.window.decorView).first { it is Button && it.text == a.getString(label) }.performClick()
    }
    /**
     * zip pairs the fields in view order with the passwords given. A dialog with two fields and
     * one password fills only the first field, and any extra passwords are dropped.
     */
    private fun passwords(d: AlertDialog, vararg pw: String) =
        views(d.window!!.decorView).filterIsInstance<EditText>().zip(pw).forEach { (e, p) -> e.setText(p) }
    private fun toasted(a: Activity, res: Int) {
        val end = System.currentTimeMillis() + 20_000
        // Idling the main looper on each pass lets posted toasts show. The poll gives up after 20
        // s, and the assert below then fails with the latest toast text.
        while (ShadowToast.getTextOfLatestToast() != a.getString(res) && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertEquals(a.getString(res), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Sorting keeps the assertions independent of the order the repo lists stores in.
     */
    private fun names() = StoreRepo.get(app).list().map { it.name }.sorted()

    @Test fun connectSyncsAndASecondDeviceMergesItsStores() {
        StoreRepo.get(app).add("Cafe", "", "", "", null)
        // The grant must exist before the account result arrives, or authorization fails with
        // SIGN_IN_REQUIRED.
        ShadowIdentity.granted["owner@example.test"] = "tok"
        val first = settings()
        press(first, R.string.sync_connect)
        val picker = shadowOf(first).nextStartedActivityForResult
        assertEquals(GoogleAuth.RC_PICK, picker.requestCode)
        // Answers the account picker with the chosen name under KEY_ACCOUNT_NAME, as the account
        // chooser returns it.
        shadowOf(first).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "owner@example.test"))
        // Resetting keeps the later toasted(a, sync_ok) from passing on this old toast.
        toasted(first, R.string.sync_ok); ShadowToast.reset()
        assertEquals("owner@example.test", SyncManager.get(app).status().email)
        newDevice()
        StoreRepo.get(app).add("Bar", "", "", "", null)
        val second = SyncManager.get(app)
        // The second device has its own store Bar while Drive already holds Cafe, so connecting
        // asks for a decision.
        assertEquals("NEEDS_DECISION", await { second.onConnected("tok", done = it) })
        val a = settings()
        press(a, R.string.sync_merge)
        // Item 0 is expected to merge, since both Bar and Cafe remain afterwards.
        shadowOf(dialog()).clickOnItem(0)
        toasted(a, R.string.sync_ok)
        assertEquals(listOf("Bar", "Cafe"), names())
    }

    @Test fun settingsSyncNowKeepsAPasswordRestoresFromTrashAndDisconnects() {
        val repo = StoreRepo.get(app)
        repo.add("Cafe", "", "", "", null)
        val bar = repo.add("Bar", "", "", "", null)
        // Drive is empty on this first connect, so no decision or password is needed.
        assertNull(await { SyncManager.get(app).onConnected("tok", done = it) })
        val a = settings()
        press(a, R.string.sync_now)
        toasted(a, R.string.sync_ok)

        press(a, R.string.sync_pw_enable)
        val d = dialog()
        passwords(d, "short", "short"); ok(d)
        // "short" is refused, so the dialog stays open for a second try.
        assertTrue(d.isShowing)
        passwords(d, "long enough pw", "long enough pw"); ok(d)
        waitFor { SyncManager.get(app).status().passwordMode }
        press(a, R.string.sync_pw_disable)
        // Disabling fills a single field with the current password.
        dialog().let { passwords(it, "long enough pw"); ok(it) }
        waitFor { !SyncManager.get(app).status().passwordMode }

        repo.delete(bar.id)
        // Waits for any sync in progress to finish before the trash list is opened.
        waitFor { !SyncManager.get(app).status().running }
        press(a, R.string.sync_trash)
        // Picks the first trash entry and then confirms the restore. Bar is the only deleted
        // store.
        shadowOf(dialog()).clickOnItem(0); ok(dialog())
        waitFor { names() == listOf("Bar", "Cafe") }

        press(a, R.string.sync_disconnect); ok(dialog())
        waitFor { !SyncManager.get(app).status().connected }
    }

    @Test fun syncWaitsWhileTheHubIsLocked() {
        StoreRepo.get(app).add("Cafe", "", "", "", null)
        val sync = SyncManager.get(app)
        assertNull(await { sync.onConnected("tok", done = it) })
        HubSettings(app).startupLock = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // While MainActivity shows the startup lock, a full sync reports NOT_CONNECTED instead of
        // running.
        assertEquals("NOT_CONNECTED", await { sync.runNow("full", after = it) })
        // Tapping the view tagged "lock" unlocks the hub, and the same sync then succeeds.
        views(main.window.decorView).first { it.tag == "lock" }.performClick()
        assertNull(await { sync.runNow("full", after = it) })
    }

    @Test fun anotherDeviceNeedsTheSyncPasswordAndRefusesAWrongOne() {
        StoreRepo.get(app).add("Cafe", "", "", "", null)
        val first = SyncManager.get(app)
        assertNull(await { first.onConnected("tok", done = it) })
        // Sets the sync password directly, with no dialog, before the second device connects.
        assertNull(await { first.passwordOp("enable", "long enough pw", it) })
        newDevice()
        assertEquals("NEEDS_PASSWORD", await { SyncManager.get(app).onConnected("tok", done = it) })
        val a = settings()
        press(a, R.string.sync_enter_pw)
        // A wrong password must give the sync_bad_pw toast, and needsPassword stays set.
        dialog().let { passwords(it, "wrong password"); ok(it) }
        toasted(a, R.string.sync_bad_pw)
        press(a, R.string.sync_enter_pw)
        dialog().let { passwords(it, "long enough pw"); ok(it) }
        waitFor { !SyncManager.get(app).status().needsPassword }
        assertNull(await { SyncManager.get(app).runNow("full", after = it) })
        assertEquals(listOf("Cafe"), names())
    }

    @Test fun aBackupIsExportedThenRestoredByMergeOrReplaceAndAWrongPasswordIsRefused() {
        val repo = StoreRepo.get(app)
        val cafe = repo.add("Cafe", "", "", "", null)
        CredentialVault.get(app).set(cafe.id, "pos", "ana", "secret1")
        val a = settings()
        // The same file Uri answers both the export and the import pickers, so the import reads
        // what the export wrote.
        val file = Uri.fromFile(File(app.cacheDir, "hub.aposbak"))
        fun pick(label: Int) {
            press(a, label)
            // Only export asks for the password twice, and it does so before the file picker
            // starts.
            if (label == R.string.backup_export) dialog().let { passwords(it, "long password", "long password"); ok(it) }
            val started = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file))
        }
        pick(R.string.backup_export)
        toasted(a, R.string.backup_ok)
        repo.delete(cafe.id)
        repo.add("Bar", "", "", "", null)

        fun restore(pw: String) { pick(R.string.backup_import); dialog().let { passwords(it, pw); ok(it) } }
        // The preview is the dialog titled backup_title, and waiting for it skips any earlier
        // dialog still on top.
        fun preview(): AlertDialog { waitFor { shadowOf(dialog()).title == a.getString(R.string.backup_title) }; return dialog() }
        restore("wrong password")
        toasted(a, R.string.backup_bad_pw)
        restore("long password")
        // OK on the preview merges: Bar stays and Cafe returns.
        ok(preview())
        waitFor { names() == listOf("Bar", "Cafe") }
        val restored = repo.list().first { it.name == "Cafe" }
        // The restored store gets a new id, and its saved POS password is expected under that id.
        assertEquals("secret1", CredentialVault.get(app).get(restored.id, "pos")!!.password)

        restore("long password")
        // The neutral button followed by a confirmation replaces local data, leaving only Cafe.
        preview().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        ok(dialog())
        waitFor { names() == listOf("Cafe") }
    }
}
