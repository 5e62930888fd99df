package com.lanvino.common.controller.contacts.local

import com.lanvino.common.controller.contacts.local.data.PhoneNumber

/** A contact: its name, photo and numbers. */
class Contact(val type: Type, val id: String) {
    enum class Type { LOCAL }

    var displayName: String? = null
    var photoUri: String? = null
    var phones: MutableList<PhoneNumber> = ArrayList()
}
