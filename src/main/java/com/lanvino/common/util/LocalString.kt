package com.lanvino.common.util

import android.content.Context
import androidx.annotation.StringRes

/** Strings with the app's brand: APP_NAME_PLACEHOLDER in a text stands for the app's name. */
object LocalString {
    private const val APP_NAME_PLACEHOLDER = "{APP_NAME}"

    @JvmStatic
    fun getExtStr(context: Context, @StringRes id: Int): String = getBrandedString(context, context.getString(id))

    @JvmStatic
    fun getBrandedString(context: Context, text: String): String =
        text.replace(APP_NAME_PLACEHOLDER, Utils.Build.getApplicationName(context))
}
