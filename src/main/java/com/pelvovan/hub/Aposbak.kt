/*
 * Turns a list of stores with their session data into one password-sealed byte array, and turns
 * such an array back into an Archive. pack builds one JSON entry per store through packEntry and
 * wraps the manifest in an inner magic-and-length frame, which it gzips. It then derives a key
 * with scrypt from a fresh salt and seals the payload with AES-GCM, using the magic, header length
 * and plaintext header as associated data. unpack reverses this: parseOuter splits and
 * bounds-checks the frame, the header's scrypt parameters rebuild the key, and the opened payload
 * is gunzipped and validated. The byte layout is MAGIC, a 4-byte big-endian header length, the
 * header JSON, the ciphertext, then the 16-byte tag.
 */
package com.pelvovan.hub

import com.pelvovan.hub.sync.CredStore

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reader/writer for the .aposbak backup format. scrypt via Bouncy Castle
 * (org.bouncycastle.crypto.generators.SCrypt), AES-256-GCM via javax.crypto, gzip via java.util.zip.
 * The plaintext header is authenticated as associated data; the sealed body is a gzipped manifest
 * holding one payload per store, including its portable session.
 */
object Aposbak {
    const val FORMAT = 1
    const val SESSION_FORMAT = "pelvovan-portable-session-v1"
    const val MIN_PASSWORD = 8
    private val MAGIC = "APOSBAK\u0000".toByteArray(Charsets.ISO_8859_1) // 8 bytes
    private val INNER_MAGIC = "APOSINN1".toByteArray(Charsets.ISO_8859_1) // 8 bytes
    /**
     * Scrypt cost and key size used when writing; reading takes N, r and p from the header, so
     * files written with other values inside parseOuter's bounds still open. TAG_LEN must match
     * the 128-bit tag passed to GCMParameterSpec.
     */
    private const val N = 131072; private const val R = 8; private const val P = 1; private const val KEY_LEN = 32; private const val TAG_LEN = 16
    const val EXT = "aposbak"

    enum class Mode { MERGE, REPLACE }

    /**
     * Input to pack for one store; the defaults give no cookies, empty localStorage and
     * sessionStorage maps, and no credentials.
     */
    data class PackStore(
        val store: Store,
        val cookies: List<JSONObject> = emptyList(),
        val webStorage: JSONObject = JSONObject().put("localStorage", JSONObject()).put("sessionStorage", JSONObject()),
        val credentials: Map<String, CredStore.Login> = emptyMap(),
        val indexedDbPresent: Boolean = false,
        val lastApp: String? = null,
    )

    data class Archive(
        val createdAt: String,
        val appVersion: String,
        val platform: String,
        val contents: String,
        val groups: JSONArray,
        val entries: List<JSONObject>,
    )

    /**
     * The error types that pack and unpack raise on purpose, so callers can tell a wrong password
     * from a malformed or foreign file by its type.
     */
    sealed class Failure(msg: String) : Exception(msg) {
        class BadFile(m: String = "not an .aposbak file") : Failure(m)
        class BadVersion(m: String = "unsupported format") : Failure(m)
        class BadEdition : Failure("backup is not an admin backup")
        class BadPassword : Failure("wrong password or damaged file")
        class Crypto : Failure("crypto")
        class Validation(m: String = "validation") : Failure(m)
    }

    fun pack(stores: List<PackStore>, groups: JSONArray, password: String, appVersion: String,
             createdAt: String = nowIso(), platform: String = "android"): ByteArray {
        // Checked before any scrypt work is done; length counts UTF-16 chars, not bytes.
        if (password.length < MIN_PASSWORD) throw Failure.Validation("password too short")
        if (stores.isEmpty()) throw Failure.Validation("no stores")
        val entries = stores.map { packEntry(it) }
        // The archive is full as soon as any one entry is full, e.g. three config entries plus one
        // full entry give full.
        val contents = if (entries.any { it.optString("contents") == "full" }) "full" else "config"
        val manifest = JSONObject()
            .put("format", FORMAT).put("edition", "admin").put("appVersion", appVersion).put("createdAt", createdAt)
            .put("platform", platform).put("os", "android").put("contents", contents)
            .put("groups", groups).put("stores", JSONArray(entries))
        val json = manifest.toString().toByteArray(Charsets.UTF_8)
        // The inner frame is INNER_MAGIC, then the JSON byte length as 4 big-endian bytes, then
        // the JSON; unpack reads the manifest by this length, not up to the end of the buffer.
        val innerRaw = ByteArrayOutputStream().apply { write(INNER_MAGIC); write(u32(json.size)); write(json) }.toByteArray()
        val innerGz = gzip(innerRaw, 6)

        // Fresh salt and IV on each call, so two files sealed with the same password get different
        // keys and the GCM IV is not reused.
        val salt = random(16); val iv = random(12)
        val key = scrypt(password, salt, N, R, P, KEY_LEN)
        val header = JSONObject()
            .put("format", FORMAT).put("edition", "admin").put("appVersion", appVersion).put("createdAt", createdAt).put("storeCount", stores.size)
            .put("kdf", JSONObject().put("name", "scrypt").put("N", N).put("r", R).put("p", P).put("keyLen", KEY_LEN).put("salt", b64(salt)))
            .put("cipher", "aes-256-gcm").put("iv", b64(iv)).toString().toByteArray(Charsets.UTF_8)
        // The header is bound as associated data, so editing any header field, including the kdf
        // parameters, makes opening fail with BadPassword even though the header stays readable
        // without the password.
        val aad = concat(MAGIC, u32(header.size), header)
        val (body, tag) = aesGcmSeal(innerGz, key, iv, aad)
        key.fill(0)
        return concat(aad, body, tag)
    }

    fun unpack(data: ByteArray, password: String): Archive {
        val o = parseOuter(data)
        val key = scrypt(password, o.salt, o.n, o.r, o.p, KEY_LEN)
        val innerGz: ByteArray
        // The key is zeroed in finally, so it is cleared even when the tag check throws.
        try { innerGz = aesGcmOpen(o.body, o.tag, key, o.iv, o.aad) } finally { key.fill(0) }
        val innerRaw = gunzip(innerGz)
        if (innerRaw.size < INNER_MAGIC.size + 4 || !innerRaw.copyOfRange(0, INNER_MAGIC.size).contentEquals(INNER_MAGIC))
            throw Failure.BadFile("bad payload")
        val ml = u32at(innerRaw, INNER_MAGIC.size)
        val ms = INNER_MAGIC.size + 4
        // ml is an unsigned 32-bit field read into a signed Int, so a value with its top bit set
        // becomes negative and fails ml < 2.
        if (ml < 2 || ms + ml > innerRaw.size) throw Failure.BadFile("bad manifest")
        val manifest = try { JSONObject(String(innerRaw, ms, ml, Charsets.UTF_8)) } catch (e: Exception) { throw Failure.BadFile("bad manifest") }
        if (manifest.optInt("format") != FORMAT) throw Failure.BadVersion()
        if (manifest.optString("edition") != "admin") throw Failure.BadEdition()
        val storesArr = manifest.optJSONArray("stores") ?: JSONArray()
        // Entries whose store lacks a non-empty id or name are dropped silently instead of failing
        // the whole archive.
        val entries = (0 until storesArr.length()).mapNotNull { storesArr.optJSONObject(it) }
            .filter { it.optJSONObject("store")?.optString("id")?.isNotEmpty() == true && it.optJSONObject("store")?.optString("name")?.isNotEmpty() == true }
        // If the manifest has no contents field, it falls back to full when
        // PortableSession.isEmpty reports any entry as non-empty, otherwise config.
        val contents = manifest.optString("contents").ifEmpty { if (entries.any { !PortableSession.isEmpty(it) }) "full" else "config" }
        // createdAt from the sealed manifest takes priority; the header copy is used only when the
        // manifest lacks it.
        return Archive(manifest.optString("createdAt").ifEmpty { o.createdAt }, manifest.optString("appVersion"),
            manifest.optString("platform"), contents, manifest.optJSONArray("groups") ?: JSONArray(), entries)
    }

    private fun packEntry(s: PackStore): JSONObject {
        val creds = JSONObject()
        // Logins with an empty password are skipped, and updatedAt is added only when present;
        // e.g. two logins, one with an empty password, yield one credentials key.
        s.credentials.forEach { (k, v) ->
            if (v.password.isNotEmpty()) creds.put(k, JSONObject().put("username", v.username).put("password", v.password).apply { v.updatedAt?.let { put("updatedAt", it) } })
        }
        // The entry's cookies, webStorage, indexedDb and portability fields come from this
        // portable result, not straight from s.
        val portable = PortableSession.from(JSONArray(s.cookies), s.webStorage, creds, s.indexedDbPresent)
        val empty = PortableSession.isEmpty(portable)
        val o = JSONObject()
            .put("store", s.store.toJson())
            .put("cookies", portable.getJSONArray("cookies"))
            .put("files", JSONArray())
            .put("logo", JSONObject.NULL)
            .put("contents", if (empty) "config" else "full")
            .put("webStorage", portable.getJSONObject("webStorage"))
            .put("credentials", creds)
            .put("sessionFormat", SESSION_FORMAT)
            .put("indexedDb", portable.getJSONObject("indexedDb"))
            .put("portability", portable.getJSONObject("portability"))
        s.lastApp?.let { o.put("lastApp", it) }
        return o
    }

    /**
     * aad is the exact prefix from the magic through the header and must reach GCM byte for byte;
     * body and tag are the remaining bytes, split 16 bytes from the end.
     */
    private class Outer(val aad: ByteArray, val body: ByteArray, val tag: ByteArray, val salt: ByteArray, val iv: ByteArray, val n: Int, val r: Int, val p: Int, val createdAt: String)

    private fun parseOuter(buf: ByteArray): Outer {
        /**
         * The minimum size covers the magic, the length field and a 16-byte tag.
         */
        if (buf.size < MAGIC.size + 4 + 16 || !buf.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) throw Failure.BadFile()
        val hl = u32at(buf, MAGIC.size)
        val hs = MAGIC.size + 4
        /**
         * The header is capped at 65536 bytes and must leave room for the tag; e.g. a 200-byte
         * header needs at least 8 + 4 + 200 + 16 = 228 bytes in total.
         */
        if (hl < 2 || hl > 65536 || hs + hl + 16 > buf.size) throw Failure.BadFile("bad header")
        val header = try { JSONObject(String(buf, hs, hl, Charsets.UTF_8)) } catch (e: Exception) { throw Failure.BadFile("bad header") }
        if (header.optInt("format") != FORMAT) throw Failure.BadVersion()
        if (header.optString("edition") != "admin") throw Failure.BadEdition()
        if (header.optString("cipher") != "aes-256-gcm") throw Failure.BadFile("unsupported cipher")
        val kdf = header.optJSONObject("kdf") ?: throw Failure.BadFile("bad kdf")
        if (kdf.optString("name") != "scrypt") throw Failure.BadFile("bad kdf")
        val n = kdf.optInt("N"); val r = kdf.optInt("r"); val p = kdf.optInt("p"); val keyLen = kdf.optInt("keyLen")
        /**
         * These bounds are checked before the header can be authenticated, because scrypt must run
         * to produce the key that authenticates it; they cap the memory and time that reading a
         * file can demand.
         */
        if (n < 16384 || n > 1048576 || r < 1 || r > 16 || p < 1 || p > 4 || keyLen != KEY_LEN) throw Failure.BadFile("bad kdf params")
        val salt = b64d(kdf.optString("salt")) ?: throw Failure.BadFile("bad salt")
        val iv = b64d(header.optString("iv")) ?: throw Failure.BadFile("bad iv")
        /**
         * The IV must be 12 bytes, as pack writes it; the salt only needs at least 8 bytes.
         */
        if (salt.size < 8 || iv.size != 12) throw Failure.BadFile("bad salt/iv")
        return Outer(buf.copyOfRange(0, hs + hl), buf.copyOfRange(hs + hl, buf.size - TAG_LEN), buf.copyOfRange(buf.size - TAG_LEN, buf.size), salt, iv, n, r, p, header.optString("createdAt"))
    }

    // ---- crypto primitives ----
    private fun scrypt(password: String, salt: ByteArray, n: Int, r: Int, p: Int, keyLen: Int): ByteArray {
        // Any exception from scrypt, such as one raised for invalid parameters, becomes
        // Failure.Crypto.
        return try {
            org.bouncycastle.crypto.generators.SCrypt.generate(password.toByteArray(Charsets.UTF_8), salt, n, r, p, keyLen)
        } catch (e: Exception) { throw Failure.Crypto() }
    }

    private fun aesGcmSeal(plain: ByteArray, key: ByteArray, iv: ByteArray, aad: ByteArray): Pair<ByteArray, ByteArray> {
        val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, javax.crypto.spec.SecretKeySpec(key, "AES"), javax.crypto.spec.GCMParameterSpec(128, iv))
        c.updateAAD(aad)
        val ct = c.doFinal(plain) // ciphertext || 16-byte tag
        // The tag is split off so the file stores it as a separate trailing 16 bytes; aesGcmOpen
        // joins the two parts again.
        return Pair(ct.copyOfRange(0, ct.size - TAG_LEN), ct.copyOfRange(ct.size - TAG_LEN, ct.size))
    }

    private fun aesGcmOpen(body: ByteArray, tag: ByteArray, key: ByteArray, iv: ByteArray, aad: ByteArray): ByteArray {
        // A wrong password and a tampered or truncated body look the same here: any tag or cipher
        // error is reported as BadPassword.
        return try {
            val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            c.init(javax.crypto.Cipher.DECRYPT_MODE, javax.crypto.spec.SecretKeySpec(key, "AES"), javax.crypto.spec.GCMParameterSpec(128, iv))
            c.updateAAD(aad)
            c.doFinal(concat(body, tag))
        } catch (e: javax.crypto.AEADBadTagException) { throw Failure.BadPassword() } catch (e: Failure) { throw e } catch (e: Exception) { throw Failure.BadPassword() }
    }

    private fun gzip(data: ByteArray, level: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // LevelGzip sets the deflate level through the protected def field; closing the stream in
        // use writes the gzip trailer before toByteArray runs.
        val gz = LevelGzip(out, level)
        gz.use { it.write(data) }
        return out.toByteArray()
    }
    private fun gunzip(data: ByteArray): ByteArray {
        // Any decompression error, including a truncated stream, becomes BadFile.
        return try { java.util.zip.GZIPInputStream(data.inputStream()).use { it.readBytes() } } catch (e: Exception) { throw Failure.BadFile("bad payload") }
    }

    private class LevelGzip(out: ByteArrayOutputStream, level: Int) : java.util.zip.GZIPOutputStream(out) { init { def.setLevel(level) } }

    private fun random(n: Int): ByteArray = ByteArray(n).also { SecureRandom().nextBytes(it) }
    /**
     * Encodes the value as 4 big-endian bytes, e.g. 300 gives 00 00 01 2C.
     */
    private fun u32(n: Int): ByteArray = byteArrayOf(((n ushr 24) and 0xff).toByte(), ((n ushr 16) and 0xff).toByte(), ((n ushr 8) and 0xff).toByte(), (n and 0xff).toByte())
    private fun u32at(buf: ByteArray, o: Int): Int {
        // Returns 0 when fewer than 4 bytes remain, which the callers' < 2 checks then reject.
        if (o + 4 > buf.size) return 0
        return ((buf[o].toInt() and 0xff) shl 24) or ((buf[o + 1].toInt() and 0xff) shl 16) or ((buf[o + 2].toInt() and 0xff) shl 8) or (buf[o + 3].toInt() and 0xff)
    }
    private fun concat(vararg parts: ByteArray): ByteArray {
        var n = 0; for (p in parts) n += p.size
        val r = ByteArray(n); var o = 0
        for (p in parts) { p.copyInto(r, o); o += p.size }
        return r
    }
    private fun b64(d: ByteArray) = Base64.getEncoder().encodeToString(d)
    /**
     * An empty or malformed string gives null, so each caller can throw its own BadFile message.
     */
    private fun b64d(s: String): ByteArray? = try { if (s.isEmpty()) null else Base64.getDecoder().decode(s) } catch (e: Exception) { null }
}
