/*
 * Produces an LDAP entry's name either as display text or as a sort key, using the name order and
 * sort field the formatter is built with. Display calls use the configured arrangement and can
 * bold the name part that matches the sort field. The sort-key call instead arranges the names by
 * the sort field itself and never bolds. Both paths go through the private formatName, which
 * delegates to the companion formatName and substitutes the entry's uniqueIdentifier when the
 * result is blank.
 */
package com.lanvino.common.controller.contacts.ldap

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.formatNameForSorting

class LdapContactNameFormatter(
    private val arrangeNamesForDisplay: ContactNamesArrangement,
    private val sortBy: ContactsSortBy
) {
    fun formatNameForDisplay(contact: LdapDirectoryItem): CharSequence =
        formatName(contact, arrangeNamesForDisplay, false)

    fun formatNameForDisplayAndSignifySortOrder(contact: LdapDirectoryItem): CharSequence =
        formatName(contact, arrangeNamesForDisplay, true)

    fun formatNameForSorting(contact: LdapDirectoryItem): String {
        // The key's order follows the sort field, not the display setting. When sorting by last
        // name, the key is "Lee Ann" even if the display shows "Ann Lee".
        val arrangeNames = when (sortBy) {
            ContactsSortBy.FirstName -> ContactNamesArrangement.FirstNameThenLastName
            ContactsSortBy.LastName -> ContactNamesArrangement.LastNameThenFirstName
        }
        val name = formatName(contact, arrangeNames, false)
        return formatNameForSorting(name)
    }

    private fun formatName(
        contact: LdapDirectoryItem,
        contactNamesArrangement: ContactNamesArrangement,
        signifySortOrder: Boolean
    ): CharSequence {
        val sortOrderToSignify = if (signifySortOrder) sortBy else null
        val formattedName = formatName(
            contact,
            contactNamesArrangement,
            sortOrderToSignify
        )
        // A blank result means the entry has no first or last name, so the pipe-joined identifier
        // is shown instead of nothing.
        return if (formattedName.isNotBlank()) formattedName else contact.uniqueIdentifier()
    }

    companion object {
        private fun bold(s: String): CharSequence {
            // Blank input is returned as is, because there is nothing to style.
            if (s.isBlank()) {
                return s
            }
            val spannable = SpannableString.valueOf(s)
            spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, 0)
            return spannable
        }

        fun formatName(
            contact: LdapDirectoryItem,
            arrangeNames: ContactNamesArrangement,
            sortOrderToSignify: ContactsSortBy?
        ): CharSequence {
            val hasFirstName = contact.firstName.isNotEmpty()
            val hasLastName = contact.lastName.isNotEmpty()
            // Bolding applies only when both names exist, so a lone name is never highlighted.
            val hasBoth = hasFirstName && hasLastName
            val boldFirst = (sortOrderToSignify == ContactsSortBy.FirstName)
            val boldLast = (sortOrderToSignify == ContactsSortBy.LastName)
            val first: CharSequence =
                if (hasBoth && boldFirst)
                    bold(contact.firstName)
                else
                    contact.firstName
            val last: CharSequence =
                if (hasBoth && boldLast)
                    bold(contact.lastName)
                else
                    contact.lastName
            val concatenatedNames =
                if (arrangeNames == ContactNamesArrangement.FirstNameThenLastName)
                    listOf(first, last)
                else
                    listOf(last, first)
            // Blank parts are dropped before joining, so a single name carries no stray space.
            // Example: first "Ann", last "Lee", arranged last then first and sorted by last name,
            // gives "Lee Ann" with "Lee" in bold.
            return concatenatedNames
                .filter { it.isNotBlank() }
                .let {
                    if (sortOrderToSignify == null || !hasBoth) {
                        it.joinToString(separator = " ")
                    } else {
                        // Built by hand so the bold span survives; joinToString would yield a plain String
                        SpannableStringBuilder()
                            .also { ssb ->
                                it.forEach {
                                    ssb.append(it)
                                    ssb.append(" ")
                                }
                            }
                            .trimEnd()
                    }
                }
        }
    }
}
