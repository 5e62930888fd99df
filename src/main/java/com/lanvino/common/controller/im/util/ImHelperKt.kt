/*
 * String helpers that produce masked message text and initials from a name.
 */
@file:JvmName("ImHelperKt")

package com.lanvino.common.controller.im.util

import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.util.TextBoundaries
import java.util.Locale

/**
 * Keeps the first three characters plus the length; for example, "hello" becomes "hel** length:5".
 */
fun InstantMessageData.getObfuscatedText(): String = "${message.take(3)}**" + " length:${message.length}"

fun Message.getObfuscatedText(): String = "${text.take(3)}**" + " length:${text.length}"

fun String.getInitials(): String {
    val upcasedName = this.uppercase(Locale.getDefault())
    // Splits on spaces and '&' and drops blank tokens. One token gives its first grapheme, and
    // more tokens give the first graphemes of the first two; for example, "anna & bob" gives "AB".
    val trimmedTokens = upcasedName.trim().split(" ", "&").filter { it.isNotBlank() }

    return when {
        trimmedTokens.isEmpty() -> ""
        trimmedTokens.size == 1 -> TextBoundaries.findGraphemesAndFlags(trimmedTokens.first()).first()
        else -> "${TextBoundaries.findGraphemesAndFlags(trimmedTokens.first()).firstOrNull()}${TextBoundaries.findGraphemesAndFlags(trimmedTokens.drop(1).first()).firstOrNull()}"
    }
}
