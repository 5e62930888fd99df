package com.lanvino.common.util

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.Locale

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

    @JvmStatic
    fun setHtml(textView: TextView, html: String) {
        textView.text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    }

    /** The drawable, or null when there is none with that id; [tag] names the caller in the log. */
    @JvmStatic
    fun getDrawable(context: Context, id: Int, tag: String): Drawable? =
        try {
            ContextCompat.getDrawable(context, id)
        } catch (e: Resources.NotFoundException) {
            Log.e("AndroidUtils", "getDrawable: no drawable for $tag", e)
            null
        }

    @JvmStatic
    fun getCurrentLocale(context: Context): Locale = context.resources.configuration.locales[0]
    /** The text of an HTML fragment, with its markup as spans. */
    @JvmStatic
    fun getHtml(html: String): android.text.Spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
}
