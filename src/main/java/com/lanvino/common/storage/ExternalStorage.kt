package com.lanvino.common.storage

import android.content.Context
import java.io.File

/** Files that the app keeps in its external storage, such as call recordings, by name. */
object ExternalStorage {
    /** The file, or null when there is none of that name. */
    fun getFile(context: Context, name: String): File? =
        File(context.getExternalFilesDir(null), name).takeIf { it.exists() }

    fun deleteFile(context: Context, name: String): Boolean = getFile(context, name)?.delete() ?: false
}
