package com.lanvino.common.util

import java.text.BreakIterator

/** Splits text where a reader sees characters end. */
object TextBoundaries {
    /**
     * The user-perceived characters of [text]: a letter with its marks, an emoji with its modifiers
     * and joiners, and a flag (two regional indicators) each stay whole.
     */
    fun findGraphemesAndFlags(text: String): List<String> {
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(text)
        val parts = mutableListOf<String>()
        var start = iterator.first()
        var end = iterator.next()
        while (end != BreakIterator.DONE) {
            val part = text.substring(start, end)
            val last = parts.lastOrNull()
            if (last != null && (last.endsWith("\u200D") || part.startsWith("\u200D") || isModifier(part) ||
                    isRegional(last) && isRegional(part) && last.length == 2)) parts[parts.size - 1] = last + part
            else parts.add(part)
            start = end
            end = iterator.next()
        }
        return parts
    }

    private fun isRegional(s: String) = s.isNotEmpty() && s.codePointAt(0) in 0x1F1E6..0x1F1FF

    private fun isModifier(s: String) = s.isNotEmpty() && (s.codePointAt(0) in 0x1F3FB..0x1F3FF || s.codePointAt(0) == 0xFE0F)
}
