package com.lanvino.common.util

import android.content.Context
import android.content.Intent

object AndroidUtils {
    /** Starts a service; a start the system refuses (the app in the background) is logged. */
    @JvmStatic
    fun startServiceCompat(context: Context, intent: Intent, tag: String) {
        try {
            context.startService(intent)
        } catch (e: IllegalStateException) {
            Log.e(tag, "startServiceCompat: the service could not be started", e)
        }
    }
}
