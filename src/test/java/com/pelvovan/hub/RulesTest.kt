/*
 * Checks the rules beneath the screens directly, without an activity in most tests: naming and
 * ordering, sealed logins, the folder drive's write preconditions, backup passwords, first-sync
 * choices, download typing, the lock, notice parsing, page pooling and chooser results. Each test
 * starts from Fresh.device(), so repository, vault and pool state are empty. Several tests read
 * exact codes or exception types, so renaming an error code or exception class breaks them.
 */
package com.pelvovan.hub

import android.app.Activity
import com.pelvovan.hub.sync.FolderDrive
import com.pelvovan.hub.sync.KeyBox
import com.pelvovan.hub.sync.SyncError
import com.pelvovan.hub.sync.SyncPolicy
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private lateinit var app: android.app.Application
    @Before fun fresh() { app = Fresh.device() }

    /**
     * Returns the code of the GroupError that block throws. fail() itself throws, so the "" is
     * there only to give the try its type.
     */
    private fun groupError(block: () -> Unit): String =
        try { block(); fail("no GroupError"); "" } catch (e: GroupError) { e.code }

    /**
     * Stores list in group creation order, by name ignoring case within a group, with ungrouped
     * stores last.
     */
    @Test fun storesListByGroupOrderThenNameAndGroupsRefuseEmptyOrTakenNames() {
        val repo = StoreRepo.get(app)
        val north = repo.createGroup("North"); repo.createGroup("South")
        repo.add("zeta", "South", "", "", null); repo.add("Beta", "North", "", "", null)
        repo.add("alpha", "North", "", "", null); repo.add("Loose", "", "", "", null)
        assertEquals(listOf("alpha", "Beta", "zeta", "Loose"), repo.list().map { it.name })
        // " south " is trimmed and compared ignoring case, so it clashes with South.
        assertEquals("TAKEN", groupError { repo.createGroup(" south ") })
        assertEquals("EMPTY", groupError { repo.createGroup("   ") })
        assertEquals("TAKEN", groupError { repo.renameGroup(north.id, "SOUTH") })
        repo.renameGroup(north.id, "East")
        assertEquals(setOf("East"), repo.list().filter { it.name != "zeta" && it.name != "Loose" }.map { it.group }.toSet())
        repo.removeGroup(north.id)
        // After North is removed its stores remain and sort by name together with Loose, after
        // South's store.
        assertEquals(listOf("zeta", "alpha", "Beta", "Loose"), repo.list().map { it.name })
        assertEquals("NOT_FOUND", groupError { repo.removeGroup(north.id) })
    }

    /**
     * Logins are sealed with a KeyBox, and a file the box cannot read yields no login rather than
     * an error.
     */
    @Test fun theVaultSealsLoginsAndDropsWhatItCannotKeep() {
        val file = File(app.filesDir, "vault.json")
        val vault = CredentialVault(file, KeystoreBox("test-vault"))
        vault.set("s1", "pos", " ana ", "secret1")
        assertEquals("ana", vault.get("s1", "pos")!!.username)
        // The password is not stored as plain text in the file.
        assertFalse(file.readText().contains("secret1"))
        val other = CredentialVault(file, object : KeyBox {
            override fun encrypt(plain: ByteArray) = plain
            override fun decrypt(blob: ByteArray): ByteArray = throw IllegalStateException()
        })
        // A KeyBox whose decrypt throws makes get return null instead of throwing.
        assertNull(other.get("s1", "pos"))
        vault.replaceStore("s1", mapOf("pos" to com.pelvovan.hub.sync.CredStore.Login("u", "", null),
            "kiosk" to com.pelvovan.hub.sync.CredStore.Login("u", "p", null),
            "menu" to com.pelvovan.hub.sync.CredStore.Login("u", "p", "2026-01-01T00:00:00Z")))
        // Of the three logins handed to replaceStore, only menu comes back from exportStore, and
        // its updatedAt is kept as given.
        assertEquals(setOf("menu"), vault.exportStore("s1").keys)
        assertEquals("2026-01-01T00:00:00Z", vault.get("s1", "menu")!!.updatedAt)
        vault.remove("s1", "menu")
        // Removing a store's last login removes the store's entry from the file.
        assertFalse(JSONObject(file.readText()).getJSONObject("stores").has("s1"))
        try { vault.set("s1", "pos", "ana", ""); fail() } catch (_: IllegalArgumentException) {}
        // A truncated file makes the next write throw, and the file is left as it was instead of
        // being overwritten.
        file.writeText("{\"stores\":{\"s1\":")
        try { vault.set("s2", "pos", "bo", "secret2"); fail() } catch (_: Exception) {}
        assertEquals("{\"stores\":{\"s1\":", file.readText())
    }

    /**
     * findFiles gives the folder first and the matches second. Writes that carry an etag need it
     * to be current.
     */
    @Test fun theFolderDriveRefusesStaleWritesAndKeepsConcurrentSaves() {
        val drive = FolderDrive(File(app.filesDir, "drive"))
        val folder = drive.findFiles("sync", "a.json").first
        val id = drive.createText(folder, "a.json", "one")
        val stale = drive.getFileMeta(id).etag
        drive.writeText(id, "two", stale)
        // The etag was taken before the write of "two", so this write is refused with PRECONDITION
        // and "two" remains.
        try { drive.writeText(id, "three", stale); fail() } catch (e: SyncError) { assertEquals("PRECONDITION", e.code) }
        assertEquals("two", drive.readText(id))
        // Writes from another thread run while files are created; afterwards each of the 100
        // created files must be found exactly once.
        val writer = Thread { repeat(100) { drive.writeText(id, "w$it") } }.apply { start() }
        repeat(100) { drive.createText(folder, "b$it.json", "b") }
        writer.join()
        assertEquals(100, (0 until 100).count { drive.findFiles("sync", "b$it.json").second.size == 1 })
    }

    @Test fun backupsRefuseShortPasswordsWrongPasswordsAndForeignFiles() {
        val s = StoreRepo.get(app).add("Cafe", "", "", "", null)
        val entry = listOf(Aposbak.PackStore(s))
        // "short" is refused as a Validation failure, while "long password" is accepted.
        try { Aposbak.pack(entry, org.json.JSONArray(), "short", "1"); fail() } catch (_: Aposbak.Failure.Validation) {}
        val bytes = Aposbak.pack(entry, org.json.JSONArray(), "long password", "1")
        assertEquals("Cafe", Aposbak.unpack(bytes, "long password").entries.single().getJSONObject("store").getString("name"))
        try { Aposbak.unpack(bytes, "other password"); fail() } catch (_: Aposbak.Failure.BadPassword) {}
        // Bytes that are not a backup give BadFile, not BadPassword.
        try { Aposbak.unpack("not a backup".toByteArray(), "long password"); fail() } catch (_: Aposbak.Failure.BadFile) {}
    }

    /**
     * The first argument is the local side and the second the remote one: only remote downloads,
     * only local uploads, equal sides link, and differing sides ask.
     */
    @Test fun firstSyncDecidesByWhatEachSideHolds() {
        fun rec(name: String) = JSONObject().put("name", name).put("updatedAt", "2026-01-01T00:00:00Z")
        val a = mapOf<String, JSONObject?>("a" to rec("A"))
        val b = mapOf<String, JSONObject?>("b" to rec("B"))
        assertEquals("nothing", SyncPolicy.firstSyncAction(emptyMap(), emptyMap()).action)
        assertEquals("download", SyncPolicy.firstSyncAction(emptyMap(), a).action)
        assertEquals("upload", SyncPolicy.firstSyncAction(a, emptyMap()).action)
        assertEquals("link", SyncPolicy.firstSyncAction(a, a).action)
        assertEquals("ask", SyncPolicy.firstSyncAction(a, b).action)
        // A different account always asks, even when both sides match.
        assertEquals("ask", SyncPolicy.firstSyncAction(a, a, otherAccount = true).action)
        assertTrue(SyncPolicy.neverUploadEmpty(emptyMap(), a))
        // A local side that holds only a deletion record does not count as empty.
        assertFalse(SyncPolicy.neverUploadEmpty(mapOf("a" to JSONObject().put("deleted", "2026-01-02T00:00:00Z")), a))
        val newer = rec("A2").put("updatedAt", "2026-02-01T00:00:00Z")
        // The newer A2 replaces A, and B is kept.
        val merged = SyncPolicy.mergeKeepBoth(a + b, mapOf("a" to newer))
        assertEquals(listOf("A2", "B"), merged.values.map { it!!.getString("name") })
    }

    /**
     * Checks (total, deleted) pairs: 6 of 100 counts as a mass delete and so does 3 of 5; 2 of 4
     * does not, and neither does 0 of 0.
     */
    @Test fun massDeletesNeedMoreThanHalfOrMoreThanFive() {
        assertTrue(SyncPolicy.isMassDelete(100, 6))
        assertTrue(SyncPolicy.isMassDelete(5, 3))
        assertFalse(SyncPolicy.isMassDelete(4, 2))
        assertFalse(SyncPolicy.isMassDelete(0, 0))
        // trashExpiry is true for stamps nine days apart, false for 68 days apart and false when
        // the first stamp is empty.
        assertTrue(SyncPolicy.trashExpiry("2026-01-01T00:00:00Z", "2026-01-10T00:00:00Z"))
        assertFalse(SyncPolicy.trashExpiry("2026-01-01T00:00:00Z", "2026-03-10T00:00:00Z"))
        assertFalse(SyncPolicy.trashExpiry("", "2026-01-10T00:00:00Z"))
    }

    @Test fun downloadsAreTypedByMimeOrContent() {
        // Parameters after ";" are ignored, and an empty type is treated as octet-stream.
        assertTrue(DlName.isOctet("application/octet-stream; charset=x"))
        assertTrue(DlName.isOctet(""))
        assertEquals("csv", DlName.extFor("text/csv; charset=utf-8"))
        assertNull(DlName.extFor("application/octet-stream"))
        assertEquals("pdf", DlName.sniff("%PDF-1.7".toByteArray()))
        // Leading whitespace before "{" still sniffs as JSON.
        assertEquals("json", DlName.sniff(" {\"a\":1}".toByteArray()))
        assertEquals("csv", DlName.sniff("a,b\n1,2\n".toByteArray()))
        assertEquals("txt", DlName.sniff("plain words".toByteArray()))
        // Bytes that fit no known kind give null.
        assertNull(DlName.sniff(byteArrayOf(1, 2, 3, 4, 5)))
        assertEquals("text/csv", DlName.mimeFor("x", "text/csv; charset=utf-8"))
    }

    /**
     * Without a startup lock the app is always open and lockNow refuses. tryEnable reports false
     * here and leaves the setting off.
     */
    @Test fun theLockGuardsOnlyWhenOnAndLockNowNeedsIt() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(HubLock.isOpen(a))
        assertFalse(HubLock.lockNow(a))
        var enabled: Boolean? = null
        HubLock.tryEnable(a) { enabled = it }
        assertEquals(false, enabled)
        assertFalse(HubSettings(a).startupLock)
        HubSettings(a).startupLock = true
        assertTrue(HubLock.needed(a))
        HubLock.unlocked = true
        assertTrue(HubLock.isOpen(a))
        assertTrue(HubLock.lockNow(a))
        assertTrue(HubLock.needed(a))
        // After lockNow, a newly built Settings activity finishes at once.
        assertTrue(Robolectric.buildActivity(SettingsActivity::class.java).setup().get().isFinishing)
    }

    @Test fun noticesFallBackFieldByFieldAndChangeSignatureWithContent() {
        val def = ReaderNotice.defaults(app)
        // A missing notice or text that is not JSON gives null, never the defaults.
        assertNull(ReaderNotice.parse("""{"notices":{}}""", def))
        assertNull(ReaderNotice.parse("not json", def))
        val n = ReaderNotice.parse("""{"notices":{"cardReader":{"android":{"enabled":false,"title":{"zh":"刷卡器","en":" "}}}}}""", def)!!
        assertFalse(n.enabled)
        assertEquals("刷卡器", n.titleZh)
        // Fields fall back one by one: the blank English title keeps the default while the Chinese
        // title is taken.
        assertEquals(def.titleEn, n.titleEn)
        assertFalse(n.signature == def.signature)
        // The signature changes with the content and with the version alone.
        assertFalse(def.copy(version = def.version + 1).signature == def.signature)
    }

    /**
     * WebPool is shared, process-wide state, so this test relies on Fresh.device() having emptied
     * it.
     */
    @Test fun thePoolClosesTheLeastRecentlyUsedHiddenPageBeyondThree() {
        val closed = mutableListOf<String>()
        var shown = "a"
        // Each entry reports whether it is shown and records its key when it is closed.
        fun add(k: String) = WebPool.add(WebPool.Entry(k, k, { shown == k }) { closed += k })
        add("a"); add("b"); add("c")
        WebPool.touch("b")
        add("d")
        // Touching b leaves c least recently used; a is shown and spared, so adding the fourth
        // page closes c.
        assertEquals(listOf("c"), closed)
        assertEquals(listOf("a", "b", "d"), WebPool.keys())
        shown = "d"
        // trimHidden closes a and b, which are both hidden once d is shown, and returns how many
        // it closed.
        assertEquals(2, WebPool.trimHidden())
        assertEquals(listOf("d"), WebPool.keys())
        // Without the flag, pressure starts somewhere above 15 and below 20; with it, 5 already
        // counts.
        assertTrue(WebPool.isMemoryPressure(15, false))
        assertFalse(WebPool.isMemoryPressure(20, false))
        assertTrue(WebPool.isMemoryPressure(5, true))
    }

    @Test fun fileChoicesPreferPickedDocumentsAndDropUnusedPhotos() {
        // Blank entries are skipped, and types are trimmed and compared ignoring case.
        assertTrue(WebFiles.wantsImage(arrayOf("", " IMAGE/PNG ")))
        assertTrue(WebFiles.wantsImage(null))
        assertFalse(WebFiles.wantsImage(arrayOf(".pdf")))
        val photo = WebFiles.photoFile(app).apply { writeText("jpeg") }
        val photoUri = android.net.Uri.fromFile(photo)
        // OK with no data returns the photo taken with the camera.
        assertEquals(listOf(photoUri), WebFiles.result(Activity.RESULT_OK, null, photo, photoUri)!!.toList())
        val doc = android.net.Uri.parse("content://docs/1")
        assertEquals(listOf(doc), WebFiles.result(Activity.RESULT_OK, android.content.Intent().setData(doc), photo, photoUri)!!.toList())
        // Once a picked document wins, the unused photo file is deleted.
        assertFalse(photo.exists())
        val other = WebFiles.photoFile(app).apply { writeText("jpeg") }
        // Cancelling returns null and deletes the photo file.
        assertNull(WebFiles.result(Activity.RESULT_CANCELED, null, other, photoUri))
        assertFalse(other.exists())
    }
}
