/*
 * Stand-in for the Google Drive v3 service, for runs on this machine: an HTTP server on 127.0.0.1
 * (a free port) that keeps files in memory and answers the calls sync/DriveRest makes: files list
 * by q, metadata, alt=media, folder and file create, media upload (PATCH through
 * X-HTTP-Method-Override, with If-Match), delete, and about's user email. Requests need
 * "Authorization: Bearer <token>" with the token it was started with, else 401.
 * Point the app at it with the system property hub.drive.base = [base].
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class DriveStandIn(private val token: String, private val email: String) {

    class DFile(val id: String, val name: String, val mimeType: String, val parents: List<String>, val createdTime: String) {
        var content = ByteArray(0)
        var modifiedTime = createdTime
        var version = 1
        var trashed = false
        val etag get() = "\"$id-$version\""
        fun meta(): JSONObject = JSONObject().put("id", id).put("name", name).put("mimeType", mimeType)
            .put("parents", JSONArray(parents)).put("createdTime", createdTime).put("modifiedTime", modifiedTime)
            .put("version", version.toString()).put("size", content.size.toString()).put("trashed", trashed)
            .put("md5Checksum", MessageDigest.getInstance("MD5").digest(content).joinToString("") { "%02x".format(it) })
    }

    val files = LinkedHashMap<String, DFile>()
    private var nextId = 1
    private var clock = Instant.parse("2026-01-01T00:00:00Z")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}"

    fun start(): DriveStandIn { server.createContext("/") { handle(it) }; server.start(); return this }
    fun stop() = server.stop(0)

    private fun now(): String { clock = clock.plusMillis(1000); return clock.toString() }

    @Synchronized private fun handle(x: HttpExchange) {
        val (code, body) = try { answer(x) } catch (e: Exception) { 400 to JSONObject().put("error", e.toString()).toString() }
        val bytes = body.toByteArray()
        x.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) x.responseBody.use { it.write(bytes) }
        x.close()
    }

    private fun answer(x: HttpExchange): Pair<Int, String> {
        if (x.requestHeaders.getFirst("Authorization") != "Bearer $token") return 401 to ""
        val method = x.requestHeaders.getFirst("X-HTTP-Method-Override") ?: x.requestMethod
        val path = x.requestURI.rawPath
        val query = (x.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = x.requestBody.readBytes()
        // Real Drive requires a fields parameter for about.get; this stub ignores the query and
        // always returns the user's email.
        if (path == "/drive/v3/about") return 200 to JSONObject().put("user", JSONObject().put("emailAddress", email)).toString()
        if (path == "/drive/v3/files" && method == "GET") {
            // Real Drive pages results and returns only a few fields unless fields is given; this
            // stub returns every match in one page, sorted by createdTime, with full metadata.
            val found = files.values.filter { matches(it, query["q"] ?: "") }.sortedBy { it.createdTime }
            return 200 to JSONObject().put("files", JSONArray(found.map { it.meta() })).toString()
        }
        if (path == "/drive/v3/files" && method == "POST") {
            val m = JSONObject(String(body))
            val parents = m.optJSONArray("parents")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: listOf("root")
            val f = DFile("f${nextId++}", m.getString("name"), m.optString("mimeType"), parents, now())
            files[f.id] = f
            return 200 to JSONObject().put("id", f.id).toString()
        }
        val id = URLDecoder.decode(path.substringAfterLast('/'), "UTF-8")
        val f = files[id] ?: return 404 to ""
        x.responseHeaders.set("ETag", f.etag)
        return when {
            method == "GET" && query["alt"] == "media" -> 200 to String(f.content)
            method == "GET" -> 200 to f.meta().toString()
            method == "DELETE" -> { files.remove(id); 204 to "" }
            // Real Drive also updates metadata through PATCH on /drive/v3/files; here only media
            // uploads are accepted and other PATCHes get 400, so trashed never changes.
            method == "PATCH" && path.startsWith("/upload/") -> {
                val ifMatch = x.requestHeaders.getFirst("If-Match")
                if (ifMatch != null && ifMatch != f.etag) return 412 to ""
                f.content = body; f.version++; f.modifiedTime = now()
                x.responseHeaders.set("ETag", f.etag)
                200 to f.meta().toString()
            }
            else -> 400 to ""
        }
    }

    /** The q clauses DriveRest sends, joined by "and": name = '..', mimeType = '..', trashed = false, '..' in parents. */
    private fun matches(f: DFile, q: String): Boolean {
        val str = """'((?:\\.|[^'\\])*)'"""
        return Regex("""$str in parents|(\w+) = ($str|true|false)""").findAll(q).all { m ->
            fun unq(s: String) = s.replace(Regex("""\\(.)"""), "$1")
            when {
                m.groupValues[1].isNotEmpty() -> unq(m.groupValues[1]) in f.parents
                m.groupValues[2] == "name" -> f.name == unq(m.groupValues[4])
                m.groupValues[2] == "mimeType" -> f.mimeType == unq(m.groupValues[4])
                m.groupValues[2] == "trashed" -> f.trashed == (m.groupValues[3] == "true")
                else -> false
            }
        }
    }
}
