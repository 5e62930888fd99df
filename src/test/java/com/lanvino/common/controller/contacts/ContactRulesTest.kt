/*
 * Unit tests for the Genband name formatter, the Genband phone number accessors and the buddy
 * availability filter, run without an Android runtime. friend() builds an ePab contact from names,
 * a nickname and an identifier.
 */
package com.lanvino.common.controller.contacts

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandNameFormatter
import com.lanvino.common.controller.contacts.genband.homeNumber
import com.lanvino.common.controller.contacts.genband.softphoneNumber
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ContactRulesTest {
    private fun friend(first: String, last: String, nick: String = "", id: String? = null) =
        FriendDataObject(FriendDataObject.ContactType.ePab).apply {
            firstName = first
            lastName = last
            nickName = nick
            uniqueIdentifier = id
        }

    @Test
    fun namesFollowTheArrangementAndSortIgnoringCaseAndAccents() {
        val lastFirst = GenbandNameFormatter(ContactNamesArrangement.LastNameThenFirstName, ContactsSortBy.LastName)
        val firstLast = GenbandNameFormatter(ContactNamesArrangement.FirstNameThenLastName, ContactsSortBy.FirstName)
        // Last-then-first joins with a comma, first-then-last with a space.
        assertEquals("Adams, Zoe", lastFirst.formatNameForDisplay(friend("Zoe", "Adams")))
        assertEquals("Zoe Adams", firstLast.formatNameForDisplay(friend("Zoe", "Adams")))
        // A missing part is left out with its separator; with no names the nickname is used, and
        // without one the unique identifier.
        assertEquals("Zoe", lastFirst.formatNameForDisplay(friend("Zoe", "")))
        assertEquals("zed", lastFirst.formatNameForDisplay(friend("", "", "zed", "z@x")))
        assertEquals("z@x", lastFirst.formatNameForDisplay(friend("", "", id = "z@x")))

        val friends = listOf(friend("Zoe", "Adams"), friend("Émile", "Brown"), friend("bob", "Zimmer"))
        // Sorting by first name ignores case and accents, giving bob, Émile, Zoe; sorting by last
        // name gives Adams, Brown, Zimmer.
        assertEquals(listOf("bob", "Émile", "Zoe"), friends.sortedBy(firstLast::formatNameForSorting).map { it.firstName })
        assertEquals(listOf("Zoe", "Émile", "bob"), friends.sortedBy(lastFirst::formatNameForSorting).map { it.firstName })
    }

    @Test
    fun phoneNumberSettersOverwriteTheFirstEntryOfTheirSubType() {
        val friend = friend("Zoe", "Adams")
        // An entry of an unrelated subtype is added first, and the setters must leave it alone.
        friend.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -999, ""))
        friend.softphoneNumber = "zoe@lanvino.com"
        friend.homeNumber = "5550100"
        // The second home write replaces the first one instead of adding an entry.
        friend.homeNumber = "5550199"
        assertEquals("zoe@lanvino.com", friend.softphoneNumber)
        assertEquals("5550199", friend.homeNumber)
        assertEquals(2, friend.phones.size)
    }

    @Test
    fun onlineFilterKeepsOnlyBuddiesOnline() {
        // The third argument is the online flag.
        val online = XmppBuddy("xmpp:amy@lanvino.com", "Amy", true)
        val offline = XmppBuddy("xmpp:bob@lanvino.com", "Bob", false)
        // All accepts every buddy, while Online accepts only those online.
        assertTrue(BuddyAvailability.All.accept(offline))
        assertTrue(BuddyAvailability.Online.accept(online))
        assertFalse(BuddyAvailability.Online.accept(offline))
    }
}
