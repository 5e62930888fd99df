package com.lanvino.common.controller.contacts

import com.lanvino.common.controller.contacts.local.Contact
import java.text.Normalizer
import java.util.Locale

enum class ContactNamesArrangement { FirstNameThenLastName, LastNameThenFirstName }

enum class ContactsSortBy { FirstName, LastName }

/** The form of a name that lists sort by: without accents, in lower case. */
fun formatNameForSorting(name: CharSequence): String =
    Normalizer.normalize(name.trim(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}"), "").lowercase(Locale.ROOT)

/** Puts a contact's first and last name in the order the settings choose; a contact without names goes by [fallback]. */
open class ContactNameFormatter(
    private val arrangement: ContactNamesArrangement,
    private val sortBy: ContactsSortBy,
) {
    fun formatName(firstName: String, lastName: String, fallback: String): String =
        arrange(firstName, lastName, arrangement == ContactNamesArrangement.LastNameThenFirstName, ", ", fallback)

    fun formatNameForSorting(firstName: String, lastName: String, fallback: String): String =
        formatNameForSorting(arrange(firstName, lastName, sortBy == ContactsSortBy.LastName, " ", fallback))

    /** A contact of Android's contacts goes by its display name. */
    fun formatNameForSorting(contact: Contact): String = formatNameForSorting(contact.displayName ?: "")

    fun formatNameForDisplayAndSignifySortOrder(contact: Contact): CharSequence = contact.displayName ?: ""

    private fun arrange(first: String, last: String, lastFirst: Boolean, separator: String, fallback: String): String {
        val name = if (lastFirst && first.isNotBlank() && last.isNotBlank()) last.trim() + separator + first.trim()
        else (first.trim() + " " + last.trim()).trim()
        return name.ifBlank { fallback }
    }
}
