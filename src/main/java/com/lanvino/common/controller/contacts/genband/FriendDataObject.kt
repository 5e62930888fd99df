package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.controller.contacts.local.data.PhoneNumber

/** An entry of the Genband server's address books: a friend (personal, ePab) or a directory entry (global, eGab). */
class FriendDataObject(val type: ContactType) {
    enum class ContactType { ePab, eGab }

    var uniqueIdentifier: String? = null
    var firstName = ""
    var lastName = ""
    var nickName = ""
    var phones: MutableList<PhoneNumber> = ArrayList()
    var isOnline = false
}
