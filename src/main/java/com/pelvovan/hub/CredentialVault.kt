/*
 * Keeps login credentials per store and per app in one JSON file, sealing each username/password
 * pair with the injected KeyBox before storing it and opening it again on the way out. Every vault
 * operation reads the whole document from disk and edits it in memory. Operations that change it
 * write it back through a temp file, all under the instance lock, so calls on one instance don't
 * interleave. The companion lazily creates one shared instance unless a test installs its own.
 */
package com.pelvovan.hub

import android.content.Context
import com.pelvovan.hub.sync.CredStore
import com.pelvovan.hub.sync.KeyBox
import java.io.File
import java.util.Base64
import org.json.JSONObject

/**
 * The hub's local encrypted credential store.
 * `stores[<storeId>][<appId>] = {blob, updatedAt}`, where `blob` is the
 * `{u,p}` JSON sealed by the [KeyBox] and base64-encoded, so the file never
 * holds the plaintext username/password. The [KeyBox] is injectable so other
 * implementations can be used in place of [KeystoreBox].
 */
class CredentialVault(private val file: File, private val box: KeyBox) : CredStore {

    private fun read(forWrite: Boolean = false): JSONObject = try {
        // Adding a missing "stores" object lets every caller use getJSONObject("stores") without a
        // null check.
        JSONObject(file.readText()).also { if (it.optJSONObject("stores") == null) it.put("stores", JSONObject()) }
    } catch (e: Exception) {
        // A missing file yields an empty document. Another read or parse failure also reads as
        // empty, but a write rethrows it, so the unreadable file is never replaced.
        if (forWrite && file.exists()) throw e
        JSONObject().put("version", 1).put("stores", JSONObject())
    }

    private fun write(doc: JSONObject) {
        // Write to a temp file, then rename it over the target.
        file.parentFile?.mkdirs()
        // The temp file sits beside the target, so the rename stays within one directory.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(doc.toString())
        tmp.renameTo(file)
    }

    /** Seal the `{u,p}` payload into one base64 blob via the key box. */
    private fun seal(u: String, p: String): String {
        val plain = JSONObject().put("u", u).put("p", p).toString().toByteArray(Charsets.UTF_8)
        return Base64.getEncoder().encodeToString(box.encrypt(plain))
    }

    /** Open a base64 blob back to (u, p); null if it can't be decoded or decrypted. */
    private fun unseal(blob: String): Pair<String, String>? = try {
        val sealed = Base64.getDecoder().decode(blob)
        val pt = box.decrypt(sealed)
        val pl = JSONObject(String(pt, Charsets.UTF_8))
        // optString returns "" for a missing key, so a payload lacking u or p yields empty strings
        // rather than failing.
        pl.optString("u") to pl.optString("p")
    } catch (e: Exception) {
        null
    }

    @Synchronized
    fun get(storeId: String, appId: String): CredStore.Login? {
        // A missing store, a missing app entry or a blob that fails to unseal all give null.
        val entry = read().getJSONObject("stores").optJSONObject(storeId)?.optJSONObject(appId) ?: return null
        val (u, p) = unseal(entry.optString("blob")) ?: return null
        // optString turns an absent updatedAt into "", which ifEmpty maps back to null.
        return CredStore.Login(u, p, entry.optString("updatedAt").ifEmpty { null })
    }

    @Synchronized
    fun set(storeId: String, appId: String, username: String, password: String) {
        // An empty password throws IllegalArgumentException. The username is trimmed, but the
        // password is stored exactly as given.
        require(password.isNotEmpty())
        val doc = read(true)
        val stores = doc.getJSONObject("stores")
        // The store object is created on its first credential.
        val m = stores.optJSONObject(storeId) ?: JSONObject().also { stores.put(storeId, it) }
        m.put(appId, JSONObject().put("blob", seal(username.trim(), password)).put("updatedAt", nowIso()))
        write(doc)
    }

    @Synchronized
    fun remove(storeId: String, appId: String) {
        val doc = read(true)
        val stores = doc.getJSONObject("stores")
        // Removing a store's last app also drops the store key. The document is written even when
        // nothing matched.
        stores.optJSONObject(storeId)?.also { it.remove(appId); if (it.length() == 0) stores.remove(storeId) }
        write(doc)
    }

    @Synchronized
    fun removeStore(storeId: String) { val d = read(true); d.getJSONObject("stores").remove(storeId); write(d) }

    /**
     * Returns the decrypted `{appId → Login}` map for [storeId], or an empty
     * map if the store is missing. Entries that fail to unseal are skipped.
     * The returned map holds plaintext credentials.
     */
    @Synchronized
    override fun exportStore(storeId: String): Map<String, CredStore.Login> {
        val m = read().getJSONObject("stores").optJSONObject(storeId) ?: return emptyMap()
        val out = LinkedHashMap<String, CredStore.Login>()
        // LinkedHashMap keeps the JSON key order in the result.
        m.keys().forEach { appId ->
            val entry = m.getJSONObject(appId)
            val (u, p) = unseal(entry.optString("blob")) ?: return@forEach
            out[appId] = CredStore.Login(u, p, entry.optString("updatedAt").ifEmpty { null })
        }
        return out
    }

    /** Replaces [storeId]'s entries with [map]. Entries with an empty password
     *  or an id not found in [HubApp.entries] are skipped; if nothing is left
     *  the store is removed. */
    @Synchronized
    override fun replaceStore(storeId: String, map: Map<String, CredStore.Login>) {
        val d = read(true)
        val stores = d.getJSONObject("stores")
        val m = JSONObject()
        for ((appId, c) in map) {
            if (c.password.isEmpty()) continue
            if (!HubApp.entries.any { it.id == appId }) continue  // skip unknown app ids
            // The incoming updatedAt is kept and only filled with the current time when null,
            // whereas set always stamps the current time. The username is not trimmed here.
            m.put(appId, JSONObject().put("blob", seal(c.username, c.password)).put("updatedAt", c.updatedAt ?: nowIso()))
        }
        // The store is replaced, not merged, so apps absent from map are deleted.
        if (m.length() > 0) stores.put(storeId, m) else stores.remove(storeId)
        write(d)
    }

    companion object {
        @Volatile private var inst: CredentialVault? = null

        /** Install the instance returned by [get]. Tests only. */
        internal fun useForTests(v: CredentialVault) { inst = v }

        fun get(ctx: Context): CredentialVault =
            inst ?: synchronized(this) {
                inst ?: CredentialVault(File(ctx.applicationContext.filesDir, "credentials.json"), KeystoreBox()).also { inst = it }
            }
    }
}
