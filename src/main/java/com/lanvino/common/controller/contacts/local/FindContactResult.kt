/*
 * Each subclass wraps what one lookup source found and passes up its display name, falling back to
 * an empty string when the source has none; only the buddy and Android contact kinds override
 * avatar.
 */
package com.lanvino.common.controller.contacts.local

import android.net.Uri
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.ui.Avatar
import com.lanvino.common.controller.contacts.genband.FriendDataObject

/** Who a number or address belongs to. */
sealed class FindContactResult(val displayName: String) {
    /** The picture: the XMPP buddy's or the contact's photo. */
    open val avatar: Avatar? get() = null

    class Xmpp(private val buddy: Buddy) : FindContactResult(buddy.formattedNames.getNameForDisplay()) {
        /**
         * Only an XmppBuddy with an avatar icon yields a picture; other buddy kinds give null.
         */
        override val avatar get() = (buddy as? XmppBuddy)?.avatarIcon?.let { Avatar.Bitmap(it) }

        fun getBuddy(): Buddy = buddy
    }

    class VoiceMail(name: String) : FindContactResult(name)

    class LocalContact(private val contact: Contact) : FindContactResult(contact.displayName ?: "") {
        /**
         * The stored photo URI string is parsed again on every read.
         */
        override val avatar get() = contact.photoUri?.let { Avatar.Uri(Uri.parse(it)) }

        fun getContact(): Contact = contact
    }

    class Ldap(private val contact: Contact) : FindContactResult(contact.displayName ?: "") {
        fun getLdapContact(): Contact = contact
    }

    class Genband(private val friend: FriendDataObject, name: String?) : FindContactResult(name ?: "") {
        fun getFriendDataObject(): FriendDataObject = friend
    }
}
