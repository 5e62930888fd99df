package com.lanvino.common.uireusable.dataprovider

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import java.util.Locale

/** Matches text against a query: each word of the query must start a word of the text, any case; matches show in [color]. */
class QueryFilter(private val color: Int) {
    fun isMatch(text: CharSequence, tokens: List<String>): Boolean = tokens.all { wordStarts(text, it).isNotEmpty() }

    /** The text with each match coloured, or null when there is no text. */
    fun colorizeMatchesPossiblyModifyingCharSequence(text: CharSequence?, tokens: List<String>): CharSequence? {
        if (text == null) return null
        val spannable = SpannableString(text)
        tokens.forEach { token ->
            wordStarts(text, token).forEach {
                spannable.setSpan(ForegroundColorSpan(color), it, it + token.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return spannable
    }

    private fun wordStarts(text: CharSequence, token: String): List<Int> {
        val lower = text.toString().lowercase(Locale.ROOT)
        return Regex("\\S+").findAll(lower).map { it.range.first }.filter { lower.startsWith(token, it) }.toList()
    }

    companion object {
        @JvmStatic
        fun getQueryTokens(query: String): List<String> = query.lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotEmpty() }
    }
}
