/*
 * Implements DriveApi over the Drive v3 REST endpoints with raw HttpURLConnection requests
 * carrying bearer tokens from TokenSource. Every request passes through http, which is wrapped by
 * call for the single 401 retry and the mapping of status codes to SyncError, and by json for
 * parsing bodies. findFiles first resolves the sync folder id through folderId, which checks and
 * updates FolderCache, then returns that id alongside the matching files. Writes can be made
 * conditional on an ETag sent as If-Match.
 */
package com.pelvovan.hub.sync

import com.pelvovan.hub.sync.DriveApi.DFile
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente Drive v3. Conversa con la API por HttpURLConnection. Un 401 fuerza refresco de
 * token 1 vez.
 *
 *   - El id de carpeta se CACHEA en FolderCache y se reutiliza; la búsqueda por nombre solo
 *     ocurre si el id cacheado falta o ya no es válido.
 */
class DriveRest(private val tokens: TokenSource, private val folderCache: FolderCache) : DriveApi {

    /** Caché persistente del id de carpeta sync. */
    interface FolderCache { fun get(): String?; fun set(id: String) }

    /** The system property hub.drive.base points runs at another Drive server. */
    private val base = System.getProperty("hub.drive.base") ?: "https://www.googleapis.com"
    private val folderMime = "application/vnd.google-apps.folder"

    /**
     * Raw outcome of one request; etag is empty when the response carries no ETag header.
     */
    private class Resp(val code: Int, val body: String, val etag: String = "")

    private fun http(method: String, url: String, body: ByteArray?, contentType: String?, token: String,
                     extra: Map<String, String> = emptyMap()): Resp {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            // Connect timeout is 20 s and read timeout is 30 s; either expiring raises an
            // IOException, which is reported as a NETWORK SyncError.
            c.connectTimeout = 20000; c.readTimeout = 30000
            // HttpURLConnection no siempre acepta PATCH: emulamos el gateway override.
            if (method == "PATCH") { c.requestMethod = "POST"; c.setRequestProperty("X-HTTP-Method-Override", "PATCH") }
            else c.requestMethod = method
            c.setRequestProperty("Authorization", "Bearer $token")
            for ((k, v) in extra) c.setRequestProperty(k, v)
            if (body != null) {
                c.doOutput = true
                // Bodies sent without a content type default to UTF-8 JSON, which is what json()
                // bodies rely on.
                c.setRequestProperty("Content-Type", contentType ?: "application/json; charset=UTF-8")
                c.outputStream.use { it.write(body) }
            }
            val code = c.responseCode
            // Non-2xx responses put their text on errorStream, which may be null; in that case the
            // body becomes an empty string instead of failing.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            val etag = c.getHeaderField("ETag") ?: c.getHeaderField("Etag") ?: ""
            return Resp(code, text, etag)
        } catch (e: IOException) {
            // Only the exception class name is kept as detail, for example SocketTimeoutException.
            throw SyncError("NETWORK", e.javaClass.simpleName)
        } finally { c.disconnect() }
    }

    /** Peticion autorizada: 401 -> refresca token 1 vez. Lanza SyncError según status. */
    private fun call(method: String, path: String, body: ByteArray? = null, contentType: String? = null,
                     extra: Map<String, String> = emptyMap()): Resp {
        // The first attempt uses token(false), and only a 401 triggers a second request with
        // token(true), so at most two requests go out.
        val r = http(method, base + path, body, contentType, tokens.token(false), extra)
        val r2 = if (r.code == 401) http(method, base + path, body, contentType, tokens.token(true), extra) else r
        if (r2.code == 401) throw SyncError("AUTH_EXPIRED", "drive 401")
        // 404 and 412 get their own SyncError codes, so callers can tell a missing file or a
        // failed If-Match apart from a generic DRIVE failure.
        if (r2.code == 404) throw SyncError("NOT_FOUND")
        if (r2.code == 412) throw SyncError("PRECONDITION")
        if (r2.code !in 200..299) throw SyncError("DRIVE", "drive $method ${r2.code}")
        return r2
    }

    private fun json(method: String, path: String, body: JSONObject? = null): JSONObject {
        val r = call(method, path, body?.toString()?.toByteArray(Charsets.UTF_8))
        // An empty body parses as an empty object, so the optString lookups just return their
        // defaults.
        return if (r.body.isBlank()) JSONObject() else JSONObject(r.body)
    }

    /** Escapa valores para las queries q='...' (\ y '). */
    private fun q(s: String) = "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'"
    /**
     * Form-style encoding, used both for query values and for ids placed in paths.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // --- Carpeta sync (cacheada) --- 

    private fun folderId(name: String): String {
        // Reutiliza el id cacheado: verifica que siga vivo y no esté en la papelera con un GET
        // de metadata. Evita la búsqueda por nombre.
        folderCache.get()?.let { cached ->
            try {
                // Any SyncError other than AUTH_EXPIRED, including NOT_FOUND or NETWORK, discards
                // the cached id and falls through to the name search.
                val o = json("GET", "/drive/v3/files/${enc(cached)}?fields=id,trashed")
                if (o.optString("id").isNotEmpty() && !o.optBoolean("trashed")) return cached
            } catch (e: SyncError) {
                // 401 = token revocado → realmente fallará, deja propagar para re-autorizar.
                if (e.code == "AUTH_EXPIRED") throw e
                // Caché no usable (borrado / sin sync / permisos): busca por nombre abajo.
            }
        }
        // Values are quoted by q(), so a name O'Brien becomes 'O\'Brien'; the whole query string
        // is then URL-encoded.
        val list = json("GET",
            "/drive/v3/files?q=" + enc("name = ${q(name)} and mimeType = ${q(folderMime)} and trashed = false") +
                "&fields=" + enc("files(id,name)") + "&spaces=drive")
        // Only the first listed match is used; other folders with the same name are ignored.
        val existing = list.optJSONArray("files")?.optJSONObject(0)
        val id = existing?.optString("id").orEmpty().ifEmpty {
            // When nothing matches, the folder is created with no parents field, so Drive places
            // it in the root.
            val created = json("POST", "/drive/v3/files?fields=id",
                JSONObject().put("name", name).put("mimeType", folderMime))
            created.getString("id")
        }
        // Both found and newly created ids are cached, so the next call takes the cheaper metadata
        // check.
        folderCache.set(id)
        return id
    }

    override fun findFiles(folder: String, name: String): Pair<String, List<DFile>> {
        val folderId = folderId(folder)
        // Limited to direct children of the sync folder that have exactly this name and are not
        // trashed.
        val list = json("GET",
            "/drive/v3/files?q=" + enc(
                "${q(folderId)} in parents and name = ${q(name)} and trashed = false") +
            "&fields=" + enc(FILE_LIST_FIELDS) + "&orderBy=createdTime&spaces=drive")
        val arr = list.optJSONArray("files") ?: JSONArray()
        val files = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Missing optional fields become empty strings; only id is read with getString and
            // must be present.
            DFile(o.getString("id"), o.optString("createdTime"), o.optString("etag"),
                o.optString("modifiedTime"), o.optString("version"), o.optString("md5Checksum"))
        }
        // Desambiguación: más antiguo gana.
        return folderId to files.sortedBy { it.createdTime }
    }

    /**
     * alt=media returns the file content rather than its metadata.
     */
    override fun readText(fileId: String): String =
        call("GET", "/drive/v3/files/${enc(fileId)}?alt=media").body

    override fun writeText(fileId: String, text: String, ifMatch: String?) {
        // A null or empty ifMatch writes unconditionally; otherwise a stale tag yields 412, which
        // call raises as PRECONDITION.
        val extra = if (!ifMatch.isNullOrEmpty()) mapOf("If-Match" to ifMatch) else emptyMap()
        // Content goes to the upload endpoint, and http sends this PATCH as a POST carrying the
        // override header.
        call("PATCH",
            "/upload/drive/v3/files/${enc(fileId)}?uploadType=media&fields=${enc(FILE_WRITE_FIELDS)}",
            text.toByteArray(Charsets.UTF_8), "application/json; charset=UTF-8", extra)
    }

    override fun getFileMeta(fileId: String): DFile? {
        val r = call("GET", "/drive/v3/files/${enc(fileId)}?fields=${enc(FILE_META_FIELDS)}")
        // A 404 already threw NOT_FOUND in call, so null is returned only for a 2xx response
        // without an id.
        val o = if (r.body.isBlank()) JSONObject() else JSONObject(r.body)
        val id = o.optString("id")
        // The etag falls back to the ETag response header when the body has none.
        return if (id.isEmpty()) null
        else DFile(id, o.optString("createdTime"),
            o.optString("etag").ifEmpty { r.etag }, o.optString("modifiedTime"),
            o.optString("version"), o.optString("md5Checksum"))
    }

    override fun createText(parent: String, name: String, text: String): String {
        // Creation takes two requests: this one sets only metadata (parent, JSON mime type and an
        // appProperties marker hub=sync), then writeText uploads the content without If-Match.
        val created = json("POST", "/drive/v3/files?fields=id",
            JSONObject().put("name", name).put("parents", JSONArray().put(parent))
                .put("mimeType", "application/json").put("appProperties", JSONObject().put("hub", "sync")))
        val id = created.getString("id")
        writeText(id, text, null)
        return id
    }

    override fun remove(fileId: String) {
        // Deleting a missing file raises NOT_FOUND instead of succeeding silently.
        call("DELETE", "/drive/v3/files/${enc(fileId)}")
    }

    /** Email de la cuenta Drive, o "" si no viene. */
    fun email(): String =
        json("GET", "/drive/v3/about?fields=" + enc("user(emailAddress)"))
            .optJSONObject("user")?.optString("emailAddress").orEmpty()

    companion object {
        // Field masks for list, metadata and post-upload responses.
        const val FILE_LIST_FIELDS = "files(id,name,createdTime,modifiedTime,md5Checksum,size,version)"
        const val FILE_META_FIELDS = "id,createdTime,modifiedTime,md5Checksum,size,version"
        const val FILE_WRITE_FIELDS = "id,modifiedTime,md5Checksum,size,version"
    }
}
