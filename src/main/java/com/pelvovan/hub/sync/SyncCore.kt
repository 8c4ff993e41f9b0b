/*
 * Shared constants and JSON helpers for the sync document: file names, format tags, id and
 * password limits, the synced fields, null-tolerant access, timestamp and number comparison,
 * JS-like truthiness and canonical serialization.
 */
/*
 * Keeps local stores, groups and their saved logins in step with one JSON document in a cloud
 * folder, reached through DriveApi, and encrypts every uploaded login with a shared 32-byte key.
 * syncOnce runs the whole cycle in order. It settles the key, builds a local view keyed by remote
 * ids, merges that view with the cloud stores under the chosen strategy, applies the result
 * locally, and uploads only when the output differs. A JSON state file holds the shared data: id
 * aliases, tombstones for stores, logins and groups, the cached wrapped key, the key mode, and the
 * baseline for periodic checks. Most methods read that file, change it and write it back whole. A
 * separate trash file keeps restorable copies of removed stores, and the note*Deleted methods
 * record user deletions so the next sync sends them.
 */
package com.pelvovan.hub.sync

import com.pelvovan.hub.sync.SyncCrypto.b64
import com.pelvovan.hub.sync.SyncCrypto.credAad
import com.pelvovan.hub.sync.SyncCrypto.keyIdOf
import com.pelvovan.hub.sync.SyncCrypto.open
import com.pelvovan.hub.sync.SyncCrypto.random
import com.pelvovan.hub.sync.SyncCrypto.scrypt
import com.pelvovan.hub.sync.SyncCrypto.seal
import com.pelvovan.hub.sync.SyncCrypto.unb64
import com.pelvovan.hub.sync.SyncPolicy.isDeleted
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

const val DOC_NAME = "pelvovan-hub-sync.json"
const val DOC_VERSION = 3
const val KEY_NAME = "pelvovan-hub-sync-key.json"
const val FORMAT = "pelvovan-hub-sync-v3"
const val FORMAT_V2 = "pelvovan-hub-sync"        // legacy
const val FORMAT_V3 = "pelvovan-hub-sync-v3"     // actual
const val KEY_FORMAT = "pelvovan-hub-sync-key"
const val FOLDER = "Pelvovan Hub Sync"

// Ids: 8–64 caracteres alfanuméricos o guiones.
internal val ID_RE = Regex("^[A-Za-z0-9-]{8,64}$")
const val MIN_PASSWORD = 8

val FIELDS = listOf("name", "group", "address", "phone", "avatarColor", "order")

fun JSONObject.optOrNull(k: String): Any? = if (has(k) && !isNull(k)) get(k) else null
fun ts(v: Any?): String = if (v == null || v == JSONObject.NULL || v == false) "" else v.toString()
/**
 * The comparison is lexical on strings, so maxTs("9", "10") returns "9", and null or false loses
 * to any non-empty value.
 */
fun maxTs(a: Any?, b: Any?): String = if (ts(a) > ts(b)) ts(a) else ts(b)
/**
 * 1 and 1.0 are equal because both compare as doubles; any non-number gives false.
 */
fun sameNum(a: Any?, b: Any?): Boolean = a is Number && b is Number && a.toDouble() == b.toDouble()
/**
 * null, JSON null, false, "" and numeric zero are falsy; the string "0" is truthy.
 */
@JvmName("truthyOf") fun Any?.truthy(): Boolean = truthy(this)
@JvmName("objsOf") fun objs(o: JSONObject, k: String) = o.objs(k)
fun truthy(v: Any?): Boolean = !(v == null || v == JSONObject.NULL || v == false || v == "" || (v is Number && v.toDouble() == 0.0))

fun JSONObject.objs(k: String): Map<String, JSONObject?> {
    // A missing key gives an empty map; a member that is not an object maps to null.
    val o = optJSONObject(k) ?: return emptyMap()
    return o.keys().asSequence().associateWith { o.optJSONObject(it) }
}
/**
 * Null values are stored as JSON NULL so that the key stays present instead of being dropped by
 * put.
 */
fun mapToJson(m: Map<String, Any?>): JSONObject = JSONObject().also { j -> m.forEach { (k, v) -> j.put(k, v ?: JSONObject.NULL) } }

// JSON canónico: claves ordenadas, compacto.
fun canon(v: Any?): String = when {
    v == null || v == JSONObject.NULL -> "null"
    // Sorting the keys makes equal objects serialize identically, e.g. {"b":1,"a":2} becomes
    // {"a":2,"b":1}.
    v is JSONObject -> v.keys().asSequence().toList().sorted()
        .joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canon(v.get(it)) }
    v is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") { canon(v.get(it)) }
    v is String -> JSONObject.quote(v)
    v is Boolean -> v.toString()
    v is Number -> JSONObject.numberToString(v)
    else -> JSONObject.quote(v.toString())
}

/**
 * The trash file lives beside stateFile. Timestamps from now() are compared as plain strings in
 * several places, for example trash sorting and login tombstone checks, so now() must return
 * strings whose text order matches time order.
 */
class SyncCore(
    private val drive: DriveApi,
    val stores: LocalStores,
    private val creds: CredStore,
    private val box: KeyBox,
    private val stateFile: File,
    private val now: () -> String,
) {
    /**
     * Set only when the cloud document is in password mode and no matching key is cached. A
     * successful key setup in syncOnce, enterPassword, disablePassword, clearState and
     * disconnectState clear it again.
     */
    var needsPassword = false
        private set

    // --- state ---
    fun readState(): JSONObject {
        // A missing or unparsable state file yields an empty object, so a corrupt state falls back
        // to defaults instead of failing.
        val o = try { JSONObject(stateFile.readText()) } catch (_: Exception) { JSONObject() }
        // Guarantees that each of these six maps exists, so later getJSONObject calls on them
        // cannot throw.
        for (k in listOf("aliases", "tombstones", "credTombstones",
            "groupAliases", "groupTombstones", "lastSyncedStores")) {
            if (o.optJSONObject(k) == null) o.put(k, JSONObject())
        }
        return o
    }

    /**
     * Writes the whole object to a sibling .tmp file and then renames it onto the state file, so
     * an interrupted write leaves the .tmp file rather than a truncated state file.
     */
    fun writeState(s: JSONObject) {
        stateFile.parentFile?.mkdirs()
        val tmp = File(stateFile.parentFile, "${stateFile.name}.tmp")
        tmp.writeText(s.toString())
        tmp.renameTo(stateFile)
    }

    /**
     * Does a shallow merge: each top-level key in p replaces the stored value whole. It rereads
     * the file first, so unsaved edits in a caller's in-memory copy are not included. Callers
     * therefore reassign s to the returned object.
     */
    private fun patchState(p: JSONObject): JSONObject {
        val s = readState()
        for (k in p.keys()) s.put(k, p.get(k))
        writeState(s)
        return s
    }

    /**
     * Drops everything at once, including the cached key, the aliases and the change-check
     * baseline.
     */
    fun clearState() {
        stateFile.delete()
        needsPassword = false
    }

    /**
     * Keeps the aliases, the cached key and the baseline, but empties all three tombstone maps, so
     * deletions that were not yet synced will not be sent later.
     */
    fun disconnectState() {
        val s = readState()
        s.put("tombstones", JSONObject())
        s.put("credTombstones", JSONObject())
        s.put("groupTombstones", JSONObject())
        writeState(s)
        needsPassword = false
    }

    // --- Recently removed ---
    private fun trashFile() = File(stateFile.parentFile, "sync-trash.json")

    /**
     * Expired entries are pruned against now() on every read. The pruned result is not written
     * back here; that only happens on the next writeTrash.
     */
    fun readTrash(): JSONObject {
        val o = try { JSONObject(trashFile().readText()) } catch (_: Exception) { JSONObject() }
        return SyncPolicy.pruneTrash(o, now())
    }

    /**
     * Prunes again before writing, using the same tmp-then-rename pattern as writeState, and
     * returns the map as actually stored.
     */
    fun writeTrash(map: JSONObject): JSONObject {
        val pruned = SyncPolicy.pruneTrash(map, now())
        trashFile().parentFile?.mkdirs()
        val tmp = File(trashFile().parentFile, "${trashFile().name}.tmp")
        tmp.writeText(pruned.toString())
        tmp.renameTo(trashFile())
        return pruned
    }

    /**
     * The entry is keyed by the remote id, falling back to the store's own id. For example, store
     * id "a1" with rid "" gives key "a1", and store id "" with rid "r9" gives key and storeId
     * "r9". Deleting the same key again overwrites the earlier entry.
     */
    fun putTrash(store: JSONObject?, rid: String) {
        if (store == null) return
        val sid = store.optString("id")
        // With neither id there is no key to file the entry under, so nothing is recorded.
        if (sid.isEmpty() && rid.isEmpty()) return
        val key = rid.ifEmpty { sid }
        val o = readTrash()
        o.put(key, JSONObject()
            .put("deletedAt", now())
            .put("name", store.optString("name"))
            .put("group", store.optString("group"))
            .put("address", store.optString("address"))
            .put("phone", store.optString("phone"))
            .put("avatarColor", store.optOrNull("avatarColor") ?: JSONObject.NULL)
            .put("storeId", sid.ifEmpty { key })
            .put("createdAt", store.optOrNull("createdAt") ?: JSONObject.NULL)
            .put("order", store.optOrNull("order") ?: JSONObject.NULL))
        writeTrash(o)
    }

    // newest deletedAt first
    fun listTrash(): List<JSONObject> {
        // Returns copies with the map key added as "rid". They are ordered by comparing the
        // deletedAt strings.
        val o = readTrash()
        return o.keys().asSequence().map {
            val e = JSONObject(o.getJSONObject(it).toString())
            e.put("rid", it)
        }.toList().sortedByDescending { it.optString("deletedAt") }
    }

    // Re-creates the store locally from its trash entry.
    fun restoreTrash(rid: String): String {
        // Fails with NOT_FOUND for an unknown rid. It throws EXPIRED unless SyncPolicy.trashExpiry
        // accepts deletedAt against the current time.
        val o = readTrash()
        val e = o.optJSONObject(rid) ?: throw SyncError("NOT_FOUND")
        if (!SyncPolicy.trashExpiry(e.optString("deletedAt"), now()))
            throw SyncError("EXPIRED")
        val sid = e.optString("storeId").ifEmpty { rid }
        // The store is rebuilt from the saved fields. createdAt falls back to now when it was not
        // saved, and updatedAt is always set to now.
        val store = JSONObject()
            .put("id", sid)
            .put("name", e.optString("name"))
            .put("group", e.optString("group"))
            .put("address", e.optString("address"))
            .put("phone", e.optString("phone"))
            .put("avatarColor", e.optOrNull("avatarColor") ?: JSONObject.NULL)
            .put("createdAt", e.optOrNull("createdAt") ?: now())
            .put("updatedAt", now())
            .put("order", e.optOrNull("order") ?: JSONObject.NULL)
        // The store is written locally first. The trash entry and the store tombstone are removed
        // only after that.
        stores.putSynced(store)
        o.remove(rid)
        writeTrash(o)
        // Clear the tombstone.
        val st = readState()
        // Without this, the next localView would still emit a deleted entry for this rid, and the
        // sync would delete the store again.
        st.getJSONObject("tombstones").remove(rid)
        writeState(st)
        return sid
    }

    /**
     * Copies a local store into the trash under its remote id, without recording any tombstone.
     */
    fun snapshotTrash(localId: String) {
        val rid = KnownAliases(readState(), this).ridOf(localId)
        putTrash(stores.get(localId), rid)
    }

    private fun cloudMetaOf(f: DriveApi.DFile?): SyncPolicy.CloudMeta? =
        f?.let { SyncPolicy.CloudMeta(it.modifiedTime, it.md5Checksum) }

    // Records the local fingerprint and the cloud file's metadata as the baseline
    // for the periodic change check. `downloaded`, when given, is used instead of
    // looking the file up again.
    private fun persistFingerprints(
        s: JSONObject,
        fileId: String?,
        downloaded: DriveApi.DFile?,
    ) {
        // The fingerprint covers the local store view plus the group names. Cloud metadata comes
        // from `downloaded`, or from fileId, or else from the last file found by name in the
        // folder. When none is found, only the fingerprint is updated and the earlier cloud values
        // stay.
        val fp = SyncPolicy.fingerprint(localView(s), SyncPolicy.groupNames(localGroupView(s)))
        val after = downloaded
            ?: fileId?.let { drive.getFileMeta(it) }
            ?: drive.findFiles(FOLDER, DOC_NAME).second.lastOrNull()
        val patch = JSONObject().put("lastLocalFingerprint", fp)
        cloudMetaOf(after)?.let { m ->
            patch.put("lastCloudModified", m.modifiedTime)
            patch.put("lastCloudMd5", m.md5Checksum)
        }
        patchState(patch)
    }

    // --- key ---
    fun cachedKey(s: JSONObject = readState()): ByteArray? {
        // Both the encrypted key and its id must be present. The key decrypted by KeyBox is
        // returned only if its id matches the stored keyId. Any failure gives null, which makes
        // syncOnce obtain the key again.
        val enc = s.optString("keyEnc"); val kid = s.optString("keyId")
        if (enc.isEmpty() || kid.isEmpty()) return null
        return try { box.decrypt(unb64(enc)).takeIf { keyIdOf(it) == kid } } catch (_: Exception) { null }
    }

    /**
     * Stores the key encrypted by KeyBox together with its id and the mode ("drive" or
     * "password"), and returns the refreshed state.
     */
    private fun cacheKey(k: ByteArray, mode: String): JSONObject =
        patchState(JSONObject()
            .put("keyEnc", b64(box.encrypt(k)))
            .put("keyId", keyIdOf(k))
            .put("mode", mode))

    // Maps local store/group ids to the remote ids they are synced under and back,
    // through the aliases kept in the state.
    private fun known(s: JSONObject) = object : Merge.Known {
        override fun hasAlias(localId: String) = KnownAliases(s, this@SyncCore).hasAlias(localId)
        // Does a reverse lookup: it scans the aliases for a value equal to localId and returns the
        // first matching key. An id with no alias counts as its own remote id.
        override fun ridOf(localId: String): String {
            val al = s.getJSONObject("aliases")
            for (k in al.keys()) if (al.optString(k) == localId) return k
            return localId
        }

        // Uses the alias when one exists. Otherwise the rid itself counts as local only when a
        // local store with that id exists, and the result is null if not.
        override fun localOf(rid: String): String? =
            s.getJSONObject("aliases").optString(rid).ifEmpty { null }
                ?: rid.takeIf { stores.get(it) != null }

        // Same reverse scan as ridOf, but over the group aliases.
        override fun groupRidOf(localId: String): String {
            val al = s.getJSONObject("groupAliases")
            for (k in al.keys()) if (al.optString(k) == localId) return k
            return localId
        }

        // Same as localOf, but checked against local groups.
        override fun groupLocalOf(rid: String): String? =
            s.getJSONObject("groupAliases").optString(rid).ifEmpty { null }
                ?: rid.takeIf { stores.getGroup(it) != null }
    }

    // --- drive docs ---
    data class Doc(val parent: String, val fileId: String?, val doc: JSONObject?)

    /**
     * The parent folder is returned even when no file exists, so a later createText has somewhere
     * to write. Only the first matching file is read. An unreadable file, or one without a
     * "stores" object, gives BAD_FILE.
     */
    fun readDoc(): Doc {
        val (parent, files) = drive.findFiles(FOLDER, DOC_NAME)
        if (files.isEmpty()) return Doc(parent, null, null)
        val doc = try { JSONObject(drive.readText(files[0].id)) } catch (_: Exception) { null }
        if (doc?.optJSONObject("stores") == null) throw SyncError("BAD_FILE")
        /**
         * The plain base format name is accepted whatever minSyncVersion says. The v3 name, and
         * any other name with the same prefix, is rejected with NEED_UPDATE when minSyncVersion is
         * above 3. For example, a minSyncVersion of 4 is rejected and 3 passes. Any other format
         * is BAD_FILE.
         */
        val fmt = doc.optString("format"); val minV = doc.optInt("minSyncVersion", 0)
        if (fmt == FORMAT_V2) { /* accepted as is */ }
        else if (fmt == FORMAT_V3) {
            if (minV > DOC_VERSION) throw SyncError("NEED_UPDATE")
        } else if (fmt.startsWith(FORMAT_V2)) {
            if (minV > DOC_VERSION) throw SyncError("NEED_UPDATE")
        } else throw SyncError("BAD_FILE")
        return Doc(parent, files[0].id, doc)
    }

    /**
     * Stores the raw key as base64 in a separate key file in the same folder. It overwrites the
     * first existing key file or creates a new one.
     */
    private fun writeKeyFile(k: ByteArray) {
        val (parent, files) = drive.findFiles(FOLDER, KEY_NAME)
        val text = JSONObject().put("format", KEY_FORMAT)
            .put("keyId", keyIdOf(k)).put("key", b64(k)).toString()
        if (files.isNotEmpty()) drive.writeText(files[0].id, text)
        else drive.createText(parent, KEY_NAME, text)
    }

    /**
     * Returns the first key file with the right format and a non-empty key. Unreadable files are
     * skipped. The key id is not checked here; syncOnce compares it with the document.
     */
    private fun readKeyFile(): ByteArray? {
        val (_, files) = drive.findFiles(FOLDER, KEY_NAME)
        for (f in files) try {
            val o = JSONObject(drive.readText(f.id))
            if (o.optString("format") == KEY_FORMAT && o.optString("key").isNotEmpty())
                return unb64(o.getString("key"))
        } catch (_: Exception) { }
        return null
    }

    private fun deleteKeyFiles() {
        // Removes every key file found, so no plaintext copy of the key stays in the folder.
        drive.findFiles(FOLDER, KEY_NAME).second.forEach { drive.remove(it.id) }
    }

    // --- local view in remote-id space (field names identical) ---
    private fun storeFields(src: JSONObject, dst: JSONObject) {
        // Every field in FIELDS gets a value. A missing field becomes "", except avatarColor,
        // which becomes JSON null.
        for (f in FIELDS) dst.put(f, src.optOrNull(f) ?: if (f == "avatarColor") JSONObject.NULL else "")
    }

    /**
     * Builds one entry per local store, keyed by its remote id, with logins in plain {u,p} form.
     * Store tombstones are added only for rids that have no live local store.
     */
    private fun localView(s: JSONObject): MutableMap<String, JSONObject> {
        val ids = KnownAliases(s, this)
        val out = linkedMapOf<String, JSONObject>()
        val credTombs = s.getJSONObject("credTombstones")
        for (store in stores.list()) {
            val id = store.getString("id"); val rid = ids.ridOf(id)
            val crd = JSONObject()
            for ((app, lg) in creds.exportStore(id)) {
                crd.put(app, JSONObject()
                    .put("updatedAt", lg.updatedAt ?: store.optOrNull("updatedAt") ?: JSONObject.NULL)
                    .put("plain", JSONObject().put("u", lg.username).put("p", lg.password)))
            }
            val ct = credTombs.optJSONObject(rid)
            // A login tombstone wins only if its time string is greater than the login's
            // updatedAt. For example, a tombstone at B after a login at A becomes {updatedAt: B,
            // deleted: true}, while an equal or earlier tombstone is ignored. With no local login
            // at all, the tombstone is always added, so the deletion still travels.
            if (ct != null) for (app in ct.keys()) {
                val del = ct.optString(app)
                val existing = crd.optJSONObject(app)
                if (existing == null || del > ts(existing.optOrNull("updatedAt")))
                    crd.put(app, JSONObject().put("updatedAt", del).put("deleted", true))
            }
            val e = JSONObject()
            store.optOrNull("createdAt")?.let { e.put("createdAt", it) }
            store.optOrNull("updatedAt")?.let { e.put("updatedAt", it) }
            e.put("creds", crd)
            storeFields(store, e)
            out[rid] = e
        }
        val tombs = s.getJSONObject("tombstones")
        for (rid in tombs.keys()) if (rid !in out) out[rid] = JSONObject().put("deleted", tombs.get(rid))
        return out
    }

    // Returns the {u,p} object of a credential, either stored plain or decrypted from `enc`.
    private fun decryptCred(key: ByteArray, keyId: String, rid: String, app: String, blob: JSONObject): JSONObject? {
        // Plain entries from the local view are returned as they are. Encrypted ones are opened
        // with associated data bound to rid, app and keyId, so a blob moved to another store or
        // app, or under another key, fails to open. Any failure returns null, and callers skip
        // that login.
        blob.optJSONObject("plain")?.let { return it }
        return try {
            JSONObject(open(key, blob.optString("enc"), credAad(rid, app, keyId)))
        } catch (_: Exception) { null }
    }

    /**
     * Turns merged rows into the cloud shape. Rows with invalid ids or null values are dropped,
     * deleted rows shrink to their deleted marker, and only fields from FIELDS that are actually
     * present are copied.
     */
    private fun toRemote(merged: Map<String, JSONObject?>, key: ByteArray, keyId: String): JSONObject {
        val out = JSONObject()
        for ((rid, m) in merged) {
            if (!ID_RE.matches(rid) || m == null) continue
            if (truthy(m.optOrNull("deleted"))) { out.put(rid, JSONObject().put("deleted", m.get("deleted"))); continue }
            val crd = JSONObject()
            for ((app, lv) in objs(m, "creds")) {
                if (lv == null) continue
                // Deleted logins keep only their time. Blobs that are already encrypted pass
                // through unchanged, and plain logins are sealed now under the current key. A
                // login of any other shape is dropped.
                if (truthy(lv.optOrNull("deleted")))
                    crd.put(app, JSONObject()
                        .put("updatedAt", lv.optOrNull("updatedAt") ?: JSONObject.NULL)
                        .put("deleted", true))
                else if (truthy(lv.optOrNull("enc")))
                    crd.put(app, JSONObject()
                        .put("updatedAt", lv.optOrNull("updatedAt") ?: JSONObject.NULL)
                        .put("enc", lv.get("enc")))
                else if (lv.optJSONObject("plain") != null)
                    crd.put(app, JSONObject()
                        .put("updatedAt", lv.optOrNull("updatedAt") ?: JSONObject.NULL)
                        .put("enc", seal(key, lv.getJSONObject("plain").toString(), credAad(rid, app, keyId))))
            }
            val row = JSONObject()
            m.optOrNull("createdAt")?.let { row.put("createdAt", it) }
            m.optOrNull("updatedAt")?.let { row.put("updatedAt", it) }
            row.put("creds", crd)
            for (f in FIELDS) if (m.has(f)) row.put(f, m.get(f))
            out.put(rid, row)
        }
        return out
    }

    // --- apply merged state locally ---
    private fun applyLocal(
        merged: Map<String, JSONObject?>,
        key: ByteArray,
        keyId: String,
        s: JSONObject,
    ): Changes {
        // Writes the merged result into the local stores and the login store. Both tombstone maps
        // are rebuilt from scratch out of merged and put into s in memory only; syncOnce persists
        // them later.
        val ids = KnownAliases(s, this)
        val ch = Changes()
        val tombs = JSONObject()
        val credTombs = JSONObject()
        val aliases = s.getJSONObject("aliases")
        for ((rid, m) in merged) {
            if (!ID_RE.matches(rid) || m == null) continue
            var lid = ids.localOf(rid)
            // Before a remote deletion removes a local store, the store is copied to the trash and
            // its alias is dropped.
            if (truthy(m.optOrNull("deleted"))) {
                tombs.put(rid, m.get("deleted"))
                if (lid != null && stores.get(lid) != null) {
                    putTrash(stores.get(lid), rid)
                    stores.deleteLocal(lid); ch.deleted++; ch.deletedIds.add(lid)
                }
                aliases.remove(rid)
                continue
            }
            // With no alias and no local store of that id, the store is created under its remote
            // id.
            if (lid == null) lid = rid
            val existing = stores.get(lid)
            // The local order is kept when the timestamps are equal or the merged order is missing
            // or "". For example, merged order "" with local order 3 gives withOrder order 3.
            val sameTime = existing != null && ts(m.optOrNull("updatedAt")) == ts(existing.optOrNull("updatedAt"))
            val orderMissing = m.optOrNull("order").let { it == null || it == "" }
            val withOrder = if (existing != null && (sameTime || orderMissing)) {
                JSONObject(m.toString()).put("order", existing.optOrNull("order") ?: 0)
            } else m
            // A row counts as unchanged only when updatedAt and every FIELDS value match.
            // Otherwise it is written only if the merged row is at least as new, so an older
            // merged row leaves the local store as it is.
            val identical = existing != null
                && ts(existing.optOrNull("updatedAt")) == ts(m.optOrNull("updatedAt"))
                && FIELDS.all { f -> (existing.optOrNull(f) ?: JSONObject.NULL) == (withOrder.optOrNull(f) ?: JSONObject.NULL) }
            if (!identical) {
                if (existing == null || ts(m.optOrNull("updatedAt")) >= ts(existing.optOrNull("updatedAt"))) {
                    val row = JSONObject().put("id", lid)
                    // Every key except creds is copied, because logins go through the separate
                    // login store below.
                    for (k in withOrder.keys()) if (k != "creds") row.put(k, withOrder.get(k))
                    stores.putSynced(row)
                    if (existing != null) ch.updated++ else ch.added++
                }
            }
            val decrypted = mutableMapOf<String, CredStore.Login>()
            val credTomb = JSONObject()
            for ((app, lv) in objs(m, "creds")) {
                if (lv == null) continue
                if (truthy(lv.optOrNull("deleted"))) {
                    credTomb.put(app, lv.optOrNull("updatedAt") ?: JSONObject.NULL)
                    continue
                }
                // Logins that cannot be decrypted are skipped without error, and logins with an
                // empty password are not kept.
                val plain = decryptCred(key, keyId, rid, app, lv) ?: continue
                if (plain.optString("p").isNotEmpty())
                    decrypted[app] = CredStore.Login(
                        plain.optString("u"), plain.optString("p"),
                        lv.optOrNull("updatedAt")?.toString())
            }
            if (credTomb.length() > 0) credTombs.put(rid, credTomb)
            val cur = creds.exportStore(lid)
            // replaceStore swaps the whole login set, so a local login missing from merged
            // disappears. The call is skipped when app, user, password and time all already match.
            val same = decrypted.size == cur.size && decrypted.all { (app, lg) ->
                cur[app]?.let { c -> c.updatedAt == lg.updatedAt && c.password == lg.password && c.username == lg.username } == true
            }
            if (!same) { creds.replaceStore(lid, decrypted); ch.creds++ }
        }
        s.put("tombstones", tombs); s.put("credTombstones", credTombs)
        return ch
    }

    // --- groups mirror local buckets in the remote-id space ---

    private fun localGroupView(s: JSONObject): LinkedHashMap<String, JSONObject> {
        // A store belongs to a group when its "group" string equals the group's name. The group's
        // storeIds list those stores in ascending order, with a missing order counting as 0, and
        // maps them to remote ids.
        val ids = KnownAliases(s, this)
        val out = linkedMapOf<String, JSONObject>()
        val allStores = stores.list()
        for (g in stores.listGroups()) {
            val lid = g.getString("id"); val rid = ids.groupRidOf(lid)
            val bucket = allStores.filter { ts(it.optOrNull("group")) == ts(g.optOrNull("name")) }
            val storeRids = bucket.sortedBy { it.optDouble("order", 0.0) }.map { ids.ridOf(it.getString("id")) }
            out[rid] = JSONObject()
                .put("name", g.optOrNull("name") ?: JSONObject.NULL)
                .put("order", g.optOrNull("order") ?: JSONObject.NULL)
                .put("storeIds", JSONArray(storeRids))
                .put("createdAt", g.optOrNull("createdAt") ?: JSONObject.NULL)
                .put("updatedAt", g.optOrNull("updatedAt") ?: JSONObject.NULL)
        }
        val tombs = s.getJSONObject("groupTombstones")
        for (rid in tombs.keys())
            if (rid !in out) out[rid] = JSONObject().put("deleted", tombs.get(rid))
        return out
    }

    /**
     * Order is normalized for upload. A Number stays as it is; "2" becomes 2, "2.5" becomes 2.5,
     * and "" becomes 0. Unparsable text, a non-finite number, or any other type becomes 0. Only
     * string store ids that match ID_RE are kept.
     */
    private fun toRemoteGroups(merged: Map<String, JSONObject?>): JSONObject {
        val out = JSONObject()
        for ((rid, g) in merged) {
            if (!ID_RE.matches(rid) || g == null) continue
            if (truthy(g.optOrNull("deleted"))) { out.put(rid, JSONObject().put("deleted", g.get("deleted"))); continue }
            val raw = g.optOrNull("order")
            val num = when (raw) {
                is Number -> raw.toDouble()
                is String -> raw.trim().let { s -> if (s.isEmpty()) 0.0 else s.toDoubleOrNull() }
                else -> null
            }
            val validIds = JSONArray()
            val sIds = g.optJSONArray("storeIds")
            if (sIds != null) for (i in 0 until sIds.length()) {
                val v = sIds.opt(i)
                if (v is String && ID_RE.matches(v)) validIds.put(v)
            }
            val row = JSONObject()
                .put("name", ts(g.optOrNull("name")).ifEmpty { "" })
                .put("order", if (num == null || !num.isFinite()) 0 else if (raw is Number) raw else if (num % 1.0 == 0.0) num.toLong() else num)
                .put("storeIds", validIds)
            g.optOrNull("createdAt")?.let { row.put("createdAt", it) }
            g.optOrNull("updatedAt")?.let { row.put("updatedAt", it) }
            out.put(rid, row)
        }
        return out
    }

    /**
     * Collects rows and store orders for live groups, and the names of deleted groups, then hands
     * them to stores.applyGroupSync in one call. The group tombstones in s are rebuilt from
     * merged.
     */
    private fun applyLocalGroups(merged: Map<String, JSONObject?>, s: JSONObject) {
        val ids = KnownAliases(s, this)
        val rows = mutableListOf<JSONObject>()
        val orderedStores = mutableMapOf<String, List<String>>()
        val groupTombs = JSONObject()
        val deletedGroupNames = mutableSetOf<String>()
        val groupAliases = s.getJSONObject("groupAliases")
        // Names are compared after Merge.normGroupName, so a deleted group is not reported when a
        // live group still carries the same normalized name.
        val liveNames = merged.values.filterNotNull()
            .filter { m -> !truthy(m.optOrNull("deleted")) && truthy(m.optOrNull("name")) }
            .map { Merge.normGroupName(it.optOrNull("name")) }.toSet()
        for ((rid, m) in merged) {
            if (!ID_RE.matches(rid) || m == null) continue
            if (truthy(m.optOrNull("deleted"))) {
                groupTombs.put(rid, m.get("deleted"))
                val loc = ids.groupLocalOf(rid)
                if (loc != null) {
                    val local = stores.getGroup(loc)
                    // Report a deleted group's name only when no live group still uses it.
                    if (local != null &&
                        Merge.normGroupName(local.optOrNull("name")) !in liveNames)
                        deletedGroupNames.add(ts(local.optOrNull("name")))
                }
                groupAliases.remove(rid)
                continue
            }
            val lid0 = ids.groupLocalOf(rid) ?: rid
            rows.add(JSONObject()
                .put("id", lid0)
                .put("name", m.optOrNull("name") ?: JSONObject.NULL)
                .put("order", m.optOrNull("order") ?: JSONObject.NULL)
                .put("createdAt", m.optOrNull("createdAt") ?: JSONObject.NULL)
                .put("updatedAt", m.optOrNull("updatedAt") ?: JSONObject.NULL))
            val sIds = m.optJSONArray("storeIds")
            orderedStores[lid0] =
                if (sIds != null) (0 until sIds.length()).map { ids.localOf(sIds.opt(it).toString()) ?: sIds.opt(it).toString() }
                else emptyList()
        }
        stores.applyGroupSync(rows, orderedStores, deletedGroupNames)
        s.put("groupTombstones", groupTombs)
    }

    // --- the orchestrator ---
    // A periodic run first compares the local fingerprint and the cloud file's
    // metadata with the last baseline and may skip the sync altogether; every other
    // kind runs the ordinary sync below.
    fun syncOnce(
        kind: String = "full",
        otherAccount: Boolean = false,
        previousEmail: String = "",
        email: String = "",
        decision: String? = null,
        confirmMass: Boolean = false,
    ): Changes {
        // Every run that is not periodic uploads when there are changes. A periodic run uses
        // plan.upload instead, or returns early when the plan says skip.
        var periodicForcesUpload = true
        if (kind == "periodic") {
            val s0 = readState()
            val localFp = SyncPolicy.fingerprint(localView(s0), SyncPolicy.groupNames(localGroupView(s0)))
            val lastFp = s0.optString("lastLocalFingerprint").ifEmpty { null }
            val hasBaseline = s0.optString("lastCloudModified").isNotEmpty()
                || s0.optString("lastCloudMd5").isNotEmpty()
            val baseline = if (hasBaseline) SyncPolicy.CloudMeta(
                s0.optString("lastCloudModified"),
                s0.optString("lastCloudMd5"),
            ) else null
            // If listing the cloud files fails, the check goes on as if there were no cloud file.
            val file = try {
                drive.findFiles(FOLDER, DOC_NAME).second.lastOrNull()
            } catch (_: Exception) { null }
            val plan = SyncPolicy.periodicPlan(localFp, lastFp, cloudMetaOf(file), baseline)
            if (plan.action == "skip") return Changes() // nothing to do
            periodicForcesUpload = plan.upload
        }
        var s = readState()
        // readDoc can throw BAD_FILE or NEED_UPDATE here, before any local or state change.
        val (parent, fileId, existingDoc) = readDoc()
        var doc = existingDoc
        var key = cachedKey(s)

        // key material
        if (doc == null) {
            if (key == null || s.optString("mode") == "password") key = random(32)
            writeKeyFile(key)
            cacheKey(key, "drive")
            s = readState()
            doc = JSONObject()
                .put("format", FORMAT_V3).put("version", DOC_VERSION).put("keyMode", "drive")
                .put("keyId", keyIdOf(key)).put("stores", JSONObject()).put("groups", JSONObject())
        } else if (key == null || s.optString("keyId") != doc.optString("keyId")) {
            if (doc.optString("keyMode") == "password") {
                needsPassword = true
                patchState(JSONObject().put("mode", "password"))
                throw SyncError("NEEDS_PASSWORD")
            }
            val kf = readKeyFile()
            if (kf != null && keyIdOf(kf) == doc.optString("keyId")) {
                cacheKey(kf, "drive"); key = kf; s = readState()
            } else throw SyncError("KEY_MISSING")
        } else if (doc.optString("keyMode") == "drive" &&
            drive.findFiles(FOLDER, KEY_NAME).second.isEmpty()) {
            writeKeyFile(key!!)
        }
        needsPassword = false
        // Brings the state's mode in line with the document's keyMode.
        if (s.optString("mode") != doc.optString("keyMode"))
            s = patchState(JSONObject().put("mode", doc.optString("keyMode")))
        val keyId = doc.getString("keyId")
        val local = localView(s)

        var act = decision
        // A first sync with no decision asks SyncPolicy. "ask" throws NEEDS_DECISION with extras
        // for the caller, which is expected to run again with a decision.
        if (kind == "first" && decision == null) {
            val p = SyncPolicy.firstSyncAction(
                local, objs(doc, "stores"),
                SyncPolicy.groupNames(localGroupView(s)),
                SyncPolicy.groupNames(Merge.remoteGroupsOf(doc)), otherAccount)
            if (p.action == "ask") throw SyncError("NEEDS_DECISION",
                null, SyncPolicy.decisionExtras(p, previousEmail, email))
            act = p.action
        }

        // These choices change no stores. They only record the baseline and take the cloud stores
        // as the last-synced base.
        if (act == "nothing" || act == "link") {
            persistFingerprints(s, fileId, null)
            patchState(JSONObject().put("lastSyncAt", now())
                .put("lastSyncedStores", doc.optJSONObject("stores") ?: JSONObject()))
            return Changes()
        }

        // match local stores to remote ones by name
        val remoteStores = objs(doc, "stores").toMutableMap()
        // New name matches become aliases and are saved. The local view entry is then moved from
        // the local id to the remote id, but only when that remote id is not already present.
        val aliased = Merge.matchByName(stores.list(), remoteStores, KnownAliases(s, this))
        if (aliased.isNotEmpty()) {
            val al = s.getJSONObject("aliases")
            for ((k, v) in aliased) al.put(k, v)
            s = patchState(JSONObject().put("aliases", al))
            for ((k, v) in aliased) {
                val lg = local[v]; if (lg != null && local[k] == null) { local[k] = lg; local.remove(v) }
            }
        }

        val merged: MutableMap<String, JSONObject?>
        var uploadNeeded = periodicForcesUpload
        // useLocal keeps local rows and tombstones remote live stores that are deleted locally.
        // useCloud takes the remote rows, never uploads, and tombstones local live stores that are
        // missing remotely. merge keeps both, upload takes the local rows, download takes the
        // remote ones, and any other choice does a three-way merge against lastSyncedStores.
        when (act) {
            "useLocal" -> {
                merged = local.toMutableMap<String, JSONObject?>()
                val t = now()
                for ((rid, m) in remoteStores)
                    if (m != null && !isDeleted(m) && isDeleted(local[rid]))
                        merged[rid] = JSONObject().put("deleted", t)
            }
            "useCloud" -> {
                merged = remoteStores.toMutableMap<String, JSONObject?>(); uploadNeeded = false
                val t = now()
                for ((rid, m) in local)
                    if (m != null && !isDeleted(m) && merged[rid] == null)
                        merged[rid] = JSONObject().put("deleted", t)
            }
            "merge" -> merged = SyncPolicy.mergeKeepBoth(local, remoteStores)
            "upload" -> merged = local.toMutableMap<String, JSONObject?>()
            "download" -> { merged = remoteStores.toMutableMap<String, JSONObject?>(); uploadNeeded = false }
            else -> merged = Merge.mergeStores(local, remoteStores, objs(s, "lastSyncedStores"))
        }
        // Checked before anything is applied locally. Without confirmMass, a large share of
        // unexplained deletions stops the run with MASS_DELETE and the counts.
        var liveCount = SyncPolicy.liveCount(local)
        val deleteCount = SyncPolicy.unexplainedDeleteCount(local, merged)
        if (SyncPolicy.isMassDelete(liveCount, deleteCount) && !confirmMass)
            throw SyncError("MASS_DELETE", null,
                JSONObject().put("deleteCount", deleteCount).put("liveCount", liveCount))

        // Local group ids as they were before this sync.
        val localGroupIds = stores.listGroups().map { it.getString("id") }.toSet()
        // applyLocal changes aliases and tombstones in s only in memory; they are persisted
        // further down.
        val ch = applyLocal(merged, key!!, keyId, s)
        val localGroups = localGroupView(s)
        val remoteGroups = Merge.remoteGroupsOf(doc)
        val localGroupRows = stores.listGroups()
        val groupAliased = Merge.matchGroupsByName(
            localGroupRows, remoteGroups, KnownAliases(s, this)).toMutableMap()
        // Keep only group aliases that point at a group that already existed locally.
        for ((k, v) in groupAliased.entries.toList()) {
            if (!localGroupIds.contains(v)) {
                localGroups.remove(v); groupAliased.remove(k)
            }
        }
        if (groupAliased.isNotEmpty()) {
            val ga = s.getJSONObject("groupAliases")
            for ((k, v) in groupAliased) ga.put(k, v)
            for ((k, v) in groupAliased) {
                val lg = localGroups[v]
                if (lg != null && localGroups[k] == null) { localGroups[k] = lg; localGroups.remove(v) }
            }
        }
        // useCloud and download take the remote groups as they are. upload, useLocal and merge
        // keep both sides, and any other choice uses Merge.mergeGroups.
        val groupsBase: MutableMap<String, JSONObject?> = when (act) {
            "useCloud" -> remoteGroups.toMutableMap<String, JSONObject?>()
            "download" -> remoteGroups.toMutableMap<String, JSONObject?>()
            "upload" -> SyncPolicy.mergeKeepBothGroups(localGroups, remoteGroups)
            "useLocal" -> SyncPolicy.mergeKeepBothGroups(localGroups, remoteGroups)
            "merge" -> SyncPolicy.mergeKeepBothGroups(localGroups, remoteGroups)
            else -> Merge.mergeGroups(localGroups, remoteGroups)
        }
        val dupTs = now()
        // For each duplicate, a live remote copy is tombstoned at maxTs of now and its updatedAt,
        // and a copy that is not live remotely is dropped. The alias goes in either case.
        val dupGroups = Merge.duplicateGroups(groupsBase, remoteGroups)
        for (k in dupGroups.keys) {
            if (remoteGroups[k] != null && truthy(remoteGroups[k]?.optOrNull("deleted")).not()) {
                groupsBase[k] = JSONObject().put("deleted", maxTs(dupTs, groupsBase[k]?.optOrNull("updatedAt")))
            } else groupsBase.remove(k)
            s.getJSONObject("groupAliases").remove(k)
        }
        applyLocalGroups(groupsBase, s)
        // Where a store kept its timestamp, upload the local order rather than the merged one.
        val ids = KnownAliases(s, this)
        // When a merged row and the local store have the same updatedAt but a different order, the
        // upload takes the local order. For example, merged order 5 and local order 2 upload 2.
        for ((rid, m) in merged.entries.toList()) {
            if (m == null || truthy(m.optOrNull("deleted"))) continue
            val lid = ids.localOf(rid) ?: rid
            val existing = stores.get(lid) ?: continue
            val keepLocal = m.optOrNull("order")
            if (ts(existing.optOrNull("updatedAt")) == ts(m.optOrNull("updatedAt")) &&
                keepLocal != null && keepLocal != "" &&
                !sameNum(keepLocal, existing.optOrNull("order"))
            ) {
                merged[rid] = JSONObject(m.toString()).put("order", existing.optOrNull("order"))
            }
        }
        // Rereads the file to keep keys written by patchState, such as the key, mode and aliases,
        // and then lays the five maps from s over them.
        val st = readState()
        st.put("aliases", s.getJSONObject("aliases"))
            .put("tombstones", s.getJSONObject("tombstones"))
            .put("credTombstones", s.getJSONObject("credTombstones"))
            .put("groupAliases", s.getJSONObject("groupAliases"))
            .put("groupTombstones", s.getJSONObject("groupTombstones"))
        writeState(st)

        val remoteOut = toRemote(merged, key, keyId)
        val remoteOutGroups = toRemoteGroups(groupsBase)
        val remoteMap = linkedMapOf<String, JSONObject?>()
        for (k in remoteOut.keys()) remoteMap[k] = remoteOut.optJSONObject(k)
        // neverUploadEmpty can cancel the upload, depending on the outgoing and the current cloud
        // stores.
        if (uploadNeeded) {
            if (SyncPolicy.neverUploadEmpty(remoteMap, objs(doc, "stores"))) uploadNeeded = false
        }
        if (uploadNeeded) {
            // A second guard compares the cloud stores as read with what would be uploaded.
            val prevRemote = objs(doc, "stores")
            val postDeleteCount = SyncPolicy.unexplainedDeleteCount(prevRemote, remoteMap)
            // Guard against an upload that would delete most of the stores in the cloud.
            if (SyncPolicy.isMassDelete(SyncPolicy.liveCount(prevRemote), postDeleteCount) && !confirmMass)
                throw SyncError("MASS_UPLOAD", null,
                    JSONObject().put("deleteCount", postDeleteCount).put("liveCount", SyncPolicy.liveCount(prevRemote)))
        }

        var changedRemote = false
        if (uploadNeeded) {
            // Uploads only for a new file, or when the stores or groups differ after canon.
            changedRemote = fileId == null ||
                canon(remoteOut) != canon(doc.getJSONObject("stores")) ||
                canon(remoteOutGroups) != canon(doc.optJSONObject("groups") ?: JSONObject())
        }
        if (changedRemote) {
            // The whole document is copied, so keyMode, keyId and any kdf/wrap fields stay. Only
            // the version fields, updatedAt and the contents are replaced.
            val out = JSONObject(doc.toString())
                .put("format", FORMAT_V3)
                .put("version", DOC_VERSION).put("minSyncVersion", DOC_VERSION).put("schema", 3)
                .put("updatedAt", now()).put("stores", remoteOut).put("groups", remoteOutGroups)
            if (fileId != null) {
                // Refuse to write if the file's key changed while this sync ran.
                val latest = readDoc().doc
                if (latest != null && latest.optString("keyId") != keyId) throw SyncError("KEY_CHANGED")
                // Write conditionally on the file's current etag, when known.
                val etag = try { drive.getFileMeta(fileId) } catch (_: Exception) { null }
                    ?.etag?.ifEmpty { null }
                drive.writeText(fileId, out.toString(), etag)
            } else {
                drive.createText(parent, DOC_NAME, out.toString())
            }
        }
        // This becomes the base of the next three-way merge: the uploaded stores, or otherwise the
        // cloud stores as read.
        val stored = if (changedRemote) remoteOut else (doc.optJSONObject("stores") ?: remoteOut)
        patchState(JSONObject().put("lastSyncAt", now()).put("lastSyncedStores", stored))
        // A new file has fileId null here, so persistFingerprints falls back to finding it by
        // name.
        persistFingerprints(readState(), fileId, null)
        return ch
    }

    // --- deletions / password ---
    fun noteStoreDeleted(localId: String) {
        // Must run while the store still exists locally, because putTrash returns early when
        // stores.get gives null. Login tombstones for the store are dropped, since the store
        // tombstone covers them.
        val s = readState(); val rid = KnownAliases(s, this).ridOf(localId)
        // Keep a restorable copy before the store is marked deleted.
        putTrash(stores.get(localId), rid)
        s.getJSONObject("tombstones").put(rid, now())
        s.getJSONObject("credTombstones").remove(rid)
        // Keys are copied to a list first so they can be removed while looping.
        val al = s.getJSONObject("aliases"); for (k in al.keys().asSequence().toList()) if (al.optString(k) == localId) al.remove(k)
        writeState(s)
    }

    fun noteGroupDeleted(localId: String) {
        // Records the group tombstone at now() and drops every alias pointing at the group.
        val s = readState(); val rid = KnownAliases(s, this).groupRidOf(localId)
        s.getJSONObject("groupTombstones").put(rid, now())
        val al = s.getJSONObject("groupAliases")
        for (k in al.keys().asSequence().toList()) if (al.optString(k) == localId) al.remove(k)
        writeState(s)
    }

    fun noteCredDeleted(localId: String, appId: String) {
        val s = readState(); val rid = KnownAliases(s, this).ridOf(localId)
        // Creates the per-store tombstone map on first use and stamps the app with now().
        s.getJSONObject("credTombstones").let { it.optJSONObject(rid) ?: JSONObject().also { o -> it.put(rid, o) } }
            .put(appId, now())
        writeState(s)
    }

    /**
     * Needs password mode, a kdf object and a wrap value, or it fails with BAD_FILE. The wrapping
     * key comes from scrypt with the stored parameters, and the wrap is opened with "wrap/<keyId>"
     * as associated data. A failed open or a key-id mismatch gives BAD_PASSWORD.
     */
    private fun unwrap(doc: JSONObject?, pw: String): ByteArray {
        if (doc?.optString("keyMode") != "password" || doc.optJSONObject("kdf") == null || doc.optString("wrap").isEmpty())
            throw SyncError("BAD_FILE")
        val kdf = doc.getJSONObject("kdf")
        val k = scrypt(pw, unb64(kdf.getString("salt")),
            kdf.optInt("N"), kdf.optInt("r"), kdf.optInt("p"), kdf.optInt("keyLen", Kdf.KEY_LEN))
        val wrapped = try {
            unb64(open(k, doc.getString("wrap"), "wrap/${doc.optString("keyId")}"))
        } catch (_: Exception) { throw SyncError("BAD_PASSWORD") }
        if (keyIdOf(wrapped) != doc.optString("keyId")) throw SyncError("BAD_PASSWORD")
        return wrapped
    }

    /**
     * Caches the unwrapped key in password mode and then runs a full sync with it.
     */
    fun enterPassword(password: String): Changes {
        cacheKey(unwrap(readDoc().doc, password), "password")
        needsPassword = false
        return syncOnce()
    }

    /**
     * Syncs first so the cloud document reflects local state, then reads it again. Every live
     * login is re-encrypted under a new random key, with associated data built on the new key id.
     * Logins that fail to decrypt are dropped, and deleted rows and logins are copied as they are.
     */
    fun enablePassword(password: String) {
        if (password.length < MIN_PASSWORD) throw SyncError("PW_SHORT")
        syncOnce()
        val (_, fileId, doc0) = readDoc()
        if (doc0 == null || doc0.optString("keyMode") == "password") throw SyncError("ALREADY")
        val local = cachedKey()
        if (local == null || keyIdOf(local) != doc0.optString("keyId")) throw SyncError("KEY_MISSING")
        val newKey = random(32); val newKid = keyIdOf(newKey)
        val stores = JSONObject()
        for ((rid, m) in objs(doc0, "stores")) {
            if (m == null || truthy(m.optOrNull("deleted"))) { stores.put(rid, m ?: JSONObject.NULL); continue }
            val crd = JSONObject()
            for ((app, lv) in objs(m, "creds")) {
                if (lv == null || truthy(lv.optOrNull("deleted"))) { crd.put(app, lv ?: JSONObject.NULL); continue }
                val pl = decryptCred(local, doc0.getString("keyId"), rid, app, lv) ?: continue
                crd.put(app, JSONObject()
                    .put("updatedAt", lv.optOrNull("updatedAt") ?: JSONObject.NULL)
                    .put("enc", seal(newKey, pl.toString(), credAad(rid, app, newKid))))
            }
            stores.put(rid, JSONObject(m.toString()).put("creds", crd))
        }
        // The new key is wrapped with an scrypt key made from a 16-byte random salt and these cost
        // values, which are stored in kdf so unwrap can derive it again.
        val salt = random(16)
        val wrapKey = scrypt(password, salt, Kdf.N, Kdf.R, Kdf.P, Kdf.KEY_LEN)
        val out = JSONObject(doc0.toString())
            .put("keyMode", "password").put("keyId", newKid)
            .put("kdf", JSONObject().put("name", "scrypt").put("N", Kdf.N).put("r", Kdf.R).put("p", Kdf.P)
                .put("keyLen", Kdf.KEY_LEN).put("salt", b64(salt)))
            .put("wrap", seal(wrapKey, b64(newKey), "wrap/$newKid"))
            .put("updatedAt", now())
            .put("stores", stores)
        // readDoc returns a fileId whenever it returns a document, so this is non-null here. The
        // new key is cached before the key files are deleted.
        drive.writeText(fileId!!, out.toString())
        cacheKey(newKey, "password")
        deleteKeyFiles()
    }

    /**
     * The key stays the same, so the encrypted logins and keyId carry over unchanged. The
     * plaintext key file is written before the document switches to drive mode, and only kdf and
     * wrap are removed.
     */
    fun disablePassword(password: String) {
        val (_, fileId, doc0) = readDoc()
        if (doc0?.optString("keyMode") != "password") throw SyncError("NOT_ENABLED")
        val key = unwrap(doc0, password)
        writeKeyFile(key)
        val nd = JSONObject(doc0.toString()).put("keyMode", "drive").put("updatedAt", now())
        nd.remove("kdf"); nd.remove("wrap")
        drive.writeText(fileId!!, nd.toString())
        cacheKey(key, "drive"); needsPassword = false
    }

    fun passwordMode(): Boolean = readState().optString("mode") == "password"
}
