/*
 * Adds a new entry to the shared image collection and streams the local file's bytes into it.
 */
package com.lanvino.common.storage

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import com.lanvino.common.controller.im.filetransfer.FileInfo
import java.io.File

/** Copies files into the device's shared media. */
object MediaStoreStorage {
    fun copyPhotoToMediaStore(context: Context, contentResolver: ContentResolver, file: FileInfo.FilePath) {
        val source = File(file.pathOrUriAsString)
        // A failed insert returns null, and the copy is then skipped without an error.
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, source.name)
            // Each file is labelled JPEG whatever it contains.
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }) ?: return
        // use closes both streams, also when the copy throws.
        contentResolver.openOutputStream(uri)?.use { out -> source.inputStream().use { it.copyTo(out) } }
    }
}
