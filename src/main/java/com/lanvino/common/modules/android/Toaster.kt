package com.lanvino.common.modules.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** Shows toasts from any thread, on the main thread. */
class Toaster(private val context: Context) {
    fun toastLongWhenInBackgroundOrForeground(text: String) {
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, text, Toast.LENGTH_LONG).show() }
    }

    fun toastLongWhenInForeground(text: String) = toastLongWhenInBackgroundOrForeground(text)
}
