/*
 * Defines the Drive file operations that sync depends on, with DFile as the metadata record those
 * calls exchange. A file id, taken from a DFile returned by findFiles, is what the read, metadata,
 * write and delete calls take. The default getFileMeta returns null, so callers must handle
 * missing metadata. Failures surface as SyncError or as I/O, JSON or digest exceptions.
 */
package com.pelvovan.hub.sync

import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONException

/**
 * Wraps the Drive file operations used by sync, so the HTTP client can be
 * replaced by another implementation.
 */
interface DriveApi {
    /**
     * Because this is a data class, equality compares every field, so two records with the same id
     * but different stamps are not equal.
     */
    data class DFile(
        val id: String,
        val createdTime: String,
        // The Drive version stamp (ETag). Blank when not set.
        val etag: String = "",
        // Drive's modifiedTime. Blank when not set.
        val modifiedTime: String = "",
        // Drive's version and content checksum. Both blank when not set.
        val version: String = "",
        val md5Checksum: String = ""
    )

    /**
     * Searches for Drive files by name under a folder and returns every match,
     * paired with a string from the search result.
     */
    @Throws(SyncError::class, JSONException::class)
    fun findFiles(folder: String, name: String): Pair<String, List<DFile>>

    /**
     * Reads a file's metadata without downloading its body. Returns null unless
     * an implementation provides it.
     */
    @Throws(SyncError::class, IOException::class, JSONException::class)
    fun getFileMeta(fileId: String): DFile? = null

    /**
     * Returns the whole body of the file with the given id as one string.
     */
    @Throws(SyncError::class, IOException::class)
    fun readText(fileId: String): String

    /**
     * Like writeText, this declares NoSuchAlgorithmException, so callers must handle it along with
     * network and parsing failures.
     */
    @Throws(SyncError::class, IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun createText(parent: String, name: String, text: String): String

    /**
     * Updates a file's text content. With no [ifMatch] the update is unconditional;
     * with an [ifMatch] version token it is a conditional update.
     */
    @Throws(SyncError::class, IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun writeText(fileId: String, text: String, ifMatch: String? = null)

    /** Deletes a file by id. */
    @Throws(SyncError::class, IOException::class, JSONException::class)
    fun remove(fileId: String)
}
