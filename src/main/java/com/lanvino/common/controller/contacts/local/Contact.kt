/*
 * Holds one contact's name parts, company, photo, numbers and emails in mutable fields. Each field
 * starts as null or as an empty list.
 */
package com.lanvino.common.controller.contacts.local

import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber

/** A contact: its name, photo and numbers. */
class Contact(val type: Type, val id: String) {
    enum class Type { LOCAL }

    var displayName: String? = null
    var photoUri: String? = null
    /**
     * Unlike softphones and emails, this list can be replaced and may hold null entries.
     */
    var phones: MutableList<PhoneNumber?> = ArrayList()
    var firstName: String? = null
    var lastName: String? = null
    var company: String? = null
    val softphones: MutableList<PhoneNumber> = ArrayList()
    val emails: MutableList<ContactEmailAddressData> = ArrayList()
}
