/*
 * Implements DriveApi over a local directory. One JSON array in index.json holds a metadata object
 * for every file and folder, and each file's text is stored under data/ and named by its id. Each
 * operation rereads the whole index and, if it changes anything, rewrites the whole index, so the
 * disk copy is the only shared state. Folders are matched by exact path name and created on first
 * lookup. Files point to their folder through a parent id.
 */
package com.pelvovan.hub.sync

import com.pelvovan.hub.sync.DriveApi.DFile
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Drive de pasta local: metadados persistem em disco em index.json e o conteúdo em data/<id>.
 * O etag deriva do id e do modifiedTime; o md5Checksum é o MD5 real do conteúdo.
 */
class FolderDrive(private val dir: File) : DriveApi {
    private val index get() = File(dir, "index.json")
    /**
     * A missing or unparsable index reads as an empty array, so the next save starts a fresh list.
     */
    private fun files(): JSONArray = try { JSONArray(index.readText()) } catch (e: Exception) { JSONArray() }
    private fun save(a: JSONArray) { dir.mkdirs(); index.writeText(a.toString(2)) }
    private var tick = 0
    /**
     * The counter suffix keeps stamps from one instance distinct even within one clock reading,
     * e.g. …#000000 then …#000001. It restarts at zero for each new instance.
     */
    private fun stamp(): String { // instante ISO + contador sequencial
        return Instant.now().toString() + "#" + "%06d".format(tick++)
    }
    private fun md5Of(s: String): String {
        val d = MessageDigest.getInstance("MD5").digest(s.toByteArray())
        return d.joinToString("") { "%02x".format(it) }
    }
    /**
     * A record that was never rewritten has no etag, so the etag falls back to the id and
     * modifiedTime falls back to createdTime.
     */
    private fun fileMeta(f: JSONObject) = DFile(
        f.getString("id"), f.optString("createdTime"),
        f.optString("etag", f.getString("id")),
        f.optString("modifiedTime", f.optString("createdTime")),
        md5Checksum = f.optString("md5Checksum"))

    /**
     * Folder records carry folder=true and no parent, so the parent match in findFiles never
     * selects them.
     */
    @Synchronized private fun folder(path: String): String {
        val a = files()
        for (i in 0 until a.length()) {
            val f = a.getJSONObject(i)
            if (f.optBoolean("folder") && f.optString("name") == path) return f.getString("id")
        }
        val id = "fold-" + UUID.randomUUID()
        a.put(JSONObject().put("id", id).put("name", path).put("folder", true).put("createdTime", stamp()))
        save(a); return id
    }

    @Synchronized override fun findFiles(folder: String, name: String): Pair<String, List<DFile>> {
        val folderId = folder(folder)
        val a = files()
        val out = mutableListOf<DFile>()
        for (i in 0 until a.length()) {
            val f = a.getJSONObject(i)
            if (f.optString("parent") == folderId && f.optString("name") == name) out.add(fileMeta(f))
        }
        // Returns the folder id together with the matches, ordered by their createdTime strings.
        return folderId to out.sortedBy { it.createdTime }
    }

    @Synchronized override fun readText(fileId: String): String {
        // The file is located by id alone, so reading does not consult index.json.
        val p = File(dir, "data/$fileId").takeIf { it.exists() } ?: throw SyncError("NOT_FOUND")
        return p.readText()
    }

    /**
     * Writes the content before touching the index, so an id with no index entry still gets a data
     * file but no metadata. A non-empty [ifMatch] that differs from the stored etag throws
     * PRECONDITION and writes nothing.
     */
    @Synchronized override fun writeText(fileId: String, text: String, ifMatch: String?) {
        if (!ifMatch.isNullOrEmpty() && getFileMeta(fileId).etag != ifMatch) throw SyncError("PRECONDITION")
        File(dir, "data").mkdirs()
        File(dir, "data/$fileId").writeText(text)
        val a = files()
        for (i in 0 until a.length()) {
            val f = a.getJSONObject(i)
            if (f.optString("id") == fileId) {
                f.put("modifiedTime", stamp())
                f.put("md5Checksum", md5Of(text))
                // modifiedTime was set just above, so the etag becomes "id:newStamp" and changes
                // on every write.
                f.put("etag", "$fileId:" + f.optString("modifiedTime"))
                save(a); return
            }
        }
    }

    @Synchronized override fun getFileMeta(fileId: String): DFile {
        val a = files()
        for (i in 0 until a.length()) {
            val f = a.getJSONObject(i)
            if (f.optString("id") == fileId) return fileMeta(f)
        }
        // An unknown id yields empty createdTime and the id as etag instead of an error.
        return DFile(fileId, "", fileId)
    }

    @Synchronized override fun createText(parent: String, name: String, text: String): String {
        val id = "file-" + UUID.randomUUID()
        val a = files()
        val ct = stamp()
        a.put(JSONObject().put("id", id).put("name", name).put("parent", parent)
            .put("createdTime", ct).put("modifiedTime", ct).put("md5Checksum", md5Of(text)))
        save(a)
        // writeText stamps modifiedTime again, so a new file's modifiedTime differs from its
        // createdTime and it gets an id-based etag.
        writeText(id, text)
        return id
    }

    @Synchronized override fun remove(fileId: String) {
        val a = files()
        val kept = JSONArray()
        // Rebuilds the array without the id. An unknown id leaves the content unchanged but still
        // rewrites the index.
        for (i in 0 until a.length()) if (a.getJSONObject(i).optString("id") != fileId) kept.put(a.get(i))
        save(kept)
        File(dir, "data/$fileId").delete()
    }

}
