package com.lanvino.common.util

import android.content.Context
import android.media.MediaMetadataRetriever
import com.lanvino.common.storage.ExternalStorage

/** Call recordings kept in the app's external storage. */
object RecordingUtils {
    /** How long the recording lasts, in milliseconds; 0 when its file is missing or unreadable. */
    fun getDurationMillis(context: Context, fileName: String): Long {
        val file = ExternalStorage.getFile(context, fileName) ?: return 0
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
        } catch (e: RuntimeException) {
            0
        } finally {
            retriever.release()
        }
    }
}
