package com.lanvino.common.customelements.internal.views.indexer

import android.widget.SectionIndexer

/** The alphabet indexer's sections of a sorted list of names: their first letters, each at its first name. */
class Sections(names: List<String>) : SectionIndexer {
    private val letters = names.map { it.take(1).uppercase() }
    private val sections = letters.distinct()

    override fun getSections(): Array<Any> = sections.toTypedArray()

    override fun getPositionForSection(section: Int): Int = letters.indexOf(sections.getOrNull(section)).coerceAtLeast(0)

    override fun getSectionForPosition(position: Int): Int = sections.indexOf(letters.getOrNull(position)).coerceAtLeast(0)
}
