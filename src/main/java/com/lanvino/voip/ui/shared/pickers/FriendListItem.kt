/*
 * Builds one friend-list row from any of three buddy kinds. Each of() factory wraps its buddy in a
 * Source and works out the id, sort name, display name and presence text. Genband friends take
 * their names from the formatter, while SIP and XMPP buddies go through byName, which derives both
 * names from one display string. text is computed on each read, so a later change to
 * nameForDisplay shows up in it.
 */
package com.lanvino.voip.ui.shared.pickers

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.formatNameForSorting
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandNameFormatter
import com.lanvino.voip.R

/** One row of the friend lists: a Genband friend, a SIP buddy or an XMPP buddy, its names and its presence. */
class FriendListItem(
    val id: String?,
    val source: Source,
    val nameForSorting: String,
    var nameForDisplay: CharSequence,
    private val presence: String,
) {
    /**
     * Keeps the original buddy object, and because Source is sealed a when over its three
     * subclasses needs no else branch.
     */
    sealed class Source {
        class Sip(val sipBuddy: SipBuddy) : Source()
        class Friend(val friend: FriendDataObject) : Source()
        class Xmpp(val xmppBuddy: XmppBuddy) : Source()
    }

    /** The text of the row: name and presence. */
    val text: CharSequence
        get() = TextUtils.concat(nameForDisplay, "  ", presence)

    companion object {
        // The id comes from uniqueIdentifier and the sort and display names come from separate
        // formatter calls, so the two names can differ.
        fun of(friend: FriendDataObject, context: Context, getString: (Int) -> String, formatter: GenbandNameFormatter) =
            FriendListItem(friend.uniqueIdentifier, Source.Friend(friend), formatter.formatNameForSorting(friend),
                formatter.formatNameForDisplay(friend), presence(friend.isOnline, getString))

        fun of(xmppBuddy: XmppBuddy, context: Context, getString: (Int) -> String) =
            byName(xmppBuddy.buddyKey, Source.Xmpp(xmppBuddy), xmppBuddy.displayName, xmppBuddy.isOnline, getString)

        // Falls back to buddyKey when the contact has no display name, so the row always has a
        // name.
        fun of(sipBuddy: SipBuddy, context: Context, getString: (Int) -> String) =
            byName(sipBuddy.buddyKey, Source.Sip(sipBuddy), sipBuddy.contact.displayName ?: sipBuddy.buddyKey,
                sipBuddy.isOnline, getString)

        // One name feeds both the sort key, through formatNameForSorting, and the display text.
        private fun byName(id: String, source: Source, name: String, online: Boolean, getString: (Int) -> String) =
            FriendListItem(id, source, formatNameForSorting(name), name, presence(online, getString))

        // Presence is only online or offline, read from the string resources through getString.
        private fun presence(online: Boolean, getString: (Int) -> String) =
            getString(if (online) R.string.tOnline else R.string.tOffline)
    }
}
