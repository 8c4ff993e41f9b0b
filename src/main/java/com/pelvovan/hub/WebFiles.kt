/*
 * Answers a WebView file request by building a document picker and, when images are accepted, a
 * camera intent that writes into a new cache file exposed through FileProvider. show launches one
 * of these through HubActivity.startForResult. result then turns the outcome into URIs and deletes
 * the photo file whenever it isn't used. The captured file and its URI travel from show into
 * result through the callback.
 */
package com.pelvovan.hub

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

/**
 * Handles WebView file chooser requests; for image inputs a camera capture into
 * a fresh cache file is offered as well. Returns null when nothing was chosen.
 */
object WebFiles {
    const val AUTHORITY_SUFFIX = ".files"
    internal var lastIntent: Intent? = null

    fun wantsImage(accept: Array<String>?): Boolean {
        // For example, ["", " IMAGE/PNG "] becomes ["image/png"], which gives true. A null or
        // all-blank list means no restriction and also gives true, while [".pdf"] gives false.
        val types = accept?.map { it.trim().lowercase(Locale.ROOT) }?.filter(String::isNotEmpty).orEmpty()
        if (types.isEmpty()) return true
        return types.any { it == "*/*" || it.startsWith("image/") || it in setOf(".jpg", ".jpeg", ".png", ".heic", ".webp", ".gif") }
    }

    fun photoFile(ctx: Context): File {
        val dir = File(ctx.cacheDir, "camera").apply { mkdirs() }
        // Each call deletes capture files older than 24 hours (86,400,000 ms). listFiles returns
        // null if the directory is missing, and then nothing is deleted.
        dir.listFiles()?.forEach { if (System.currentTimeMillis() - it.lastModified() > 86_400_000L) it.delete() }
        return File(dir, "IMG_${System.currentTimeMillis()}.jpg")
    }

    fun show(act: HubActivity, params: WebChromeClient.FileChooserParams, cb: ValueCallback<Array<Uri>>): Boolean {
        var photo: File? = null
        var photoUri: Uri? = null
        var camera: Intent? = null
        if (wantsImage(params.acceptTypes)) {
            photo = photoFile(act)
            // getUriForFile throws if no provider with this authority covers the camera cache
            // directory.
            photoUri = FileProvider.getUriForFile(act, act.packageName + AUTHORITY_SUFFIX, photo)
            camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                // URI grant flags apply to data and clipData but not to extras, so the output URI
                // is copied into clipData so the camera app can write to it.
                clipData = ClipData.newRawUri("photo", photoUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        }
        // If createIntent throws or returns null, a generic openable picker for any type is used
        // instead.
        val picker = try { params.createIntent() } catch (_: Exception) { null }
            ?: Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        // With capture requested the camera opens directly; otherwise the chooser lists it as an extra option.
        val chooser = if (camera == null || !params.isCaptureEnabled) Intent.createChooser(picker, act.getString(R.string.file_choose)).apply {
                          if (camera != null) putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(camera))
                      }
                      else camera
        lastIntent = chooser
        // photo and photoUri are captured here so the callback can return the capture or delete
        // it.
        val launched = act.startForResult(chooser) { res, data -> cb.onReceiveValue(result(res, data, photo, photoUri)) }
        // The callback must still get an answer, so null is sent when nothing could be launched.
        // Returning true tells the WebView the request was handled here.
        if (!launched) { Toast.makeText(act, R.string.file_none, Toast.LENGTH_SHORT).show(); cb.onReceiveValue(null) }
        return true
    }

    fun result(res: Int, data: Intent?, photo: File?, photoUri: Uri?): Array<Uri>? {
        // A cancelled or failed result throws away any capture file.
        if (res != Activity.RESULT_OK) { photo?.delete(); return null }
        val chosen = ArrayList<Uri>()
        // The camera URI is left out so that only documents the user picked are counted. A URI
        // found in both clipData and data is added just once.
        data?.clipData?.let { c -> for (i in 0 until c.itemCount) c.getItemAt(i).uri?.let { if (it != photoUri) chosen += it } }
        data?.data?.let { if (it != photoUri && it !in chosen) chosen += it }
        // Picked documents take priority over the photo, which is then deleted.
        if (chosen.isNotEmpty()) { photo?.delete(); return chosen.toTypedArray() }
        // Nothing picked: use the camera photo if one was actually written.
        if (photo != null && photoUri != null && photo.exists() && photo.length() > 0) return arrayOf(photoUri)
        return null
    }
}
