/*
 * Checks that the LDAP formatter's sort key follows the chosen sort field whatever the name
 * arrangement, while display follows the arrangement.
 */
package com.lanvino.common.controller.contacts.ldap

import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import org.junit.Assert.assertEquals
import org.junit.Test

class LdapContactNameFormatterTest {
    @Test
    fun namesSortByTheChosenNameWhateverTheArrangement() {
        // The first argument is used when both names are empty, as the "x1" item shows.
        val items = listOf(LdapDirectoryItem("", "Zoe", "Adams"), LdapDirectoryItem("", "Émile", "Brown"),
            LdapDirectoryItem("", "bob", "Zimmer"), LdapDirectoryItem("x1", "", ""))
        val byFirst = LdapContactNameFormatter(ContactNamesArrangement.LastNameThenFirstName, ContactsSortBy.FirstName)
        val byLast = LdapContactNameFormatter(ContactNamesArrangement.FirstNameThenLastName, ContactsSortBy.LastName)
        // Keys are lower case with accents removed and the chosen name first: "Émile Brown" sorts
        // as "emile brown".
        assertEquals(listOf("bob zimmer", "emile brown", "x1", "zoe adams"), items.map(byFirst::formatNameForSorting).sorted())
        assertEquals(listOf("adams zoe", "brown emile", "x1", "zimmer bob"), items.map(byLast::formatNameForSorting).sorted())
        // Display follows the arrangement, joined by a space without a comma.
        assertEquals("Adams Zoe", byFirst.formatNameForDisplay(items[0]))
        assertEquals("x1", byLast.formatNameForDisplay(items[3]))
    }
}
