package com.lanvino.common.controller.contacts.local

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.genband.FriendDataObject

/** Who a number or address belongs to. */
sealed class FindContactResult(val displayName: String) {
    class Xmpp(private val buddy: Buddy) : FindContactResult(buddy.formattedNames.getNameForDisplay()) {
        fun getBuddy(): Buddy = buddy
    }

    class VoiceMail(name: String) : FindContactResult(name)

    class LocalContact(private val contact: Contact) : FindContactResult(contact.displayName ?: "") {
        fun getContact(): Contact = contact
    }

    class Ldap(private val contact: Contact) : FindContactResult(contact.displayName ?: "") {
        fun getLdapContact(): Contact = contact
    }

    class Genband(private val friend: FriendDataObject, name: String?) : FindContactResult(name ?: "") {
        fun getFriendDataObject(): FriendDataObject = friend
    }
}
