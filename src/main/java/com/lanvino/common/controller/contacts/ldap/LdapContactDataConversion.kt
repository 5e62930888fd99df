/*
 * Turns one LDAP directory entry into a local Contact. It fills in the names, a display name, the
 * regular phone numbers, an optional softphone number, an email address and the department as
 * company. mapLdapContactToContact drives the conversion and takes the phone entries from
 * getPhoneNumbers and getSoftphoneNumber, which can also be called on their own. Empty source
 * strings are skipped, so the Contact only gains entries for fields that hold text.
 */
package com.lanvino.common.controller.contacts.ldap

import android.text.TextUtils
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber

object LdapContactDataConversion {
    @JvmStatic
    fun mapLdapContactToContact(ldapContactDataObject: LdapDirectoryItem): Contact {
        val contact = Contact(Contact.Type.LOCAL, "")
        // Trimming drops the joining space when a name part is missing: first "" and last "Lee"
        // gives "Lee", and both empty gives "".
        val fullName = "${ldapContactDataObject.firstName} ${ldapContactDataObject.lastName}".trim { it <= ' ' }
        // With no name at all, the display name falls back to the pipe-joined identifier, e.g.
        // nickname "ann" plus mobile "555" gives "ann|555".
        contact.displayName = if (TextUtils.isEmpty(fullName)) ldapContactDataObject.uniqueIdentifier() else fullName
        if (!TextUtils.isEmpty(ldapContactDataObject.firstName)) {
            contact.firstName = ldapContactDataObject.firstName
        }
        if (!TextUtils.isEmpty(ldapContactDataObject.lastName)) {
            contact.lastName = ldapContactDataObject.lastName
        }
        contact.phones.addAll(getPhoneNumbers(ldapContactDataObject))
        val softphoneNumber = getSoftphoneNumber(ldapContactDataObject)
        if (softphoneNumber != null) {
            contact.softphones.add(softphoneNumber)
        }
        if (!TextUtils.isEmpty(ldapContactDataObject.emailAddress)) {
            contact.emails.add(ContactEmailAddressData(ldapContactDataObject.emailAddress))
        }
        // Copied even when empty, unlike the other fields, which are guarded by emptiness checks.
        contact.company = ldapContactDataObject.department

        return contact
    }

    /**
     * Builds a fresh list in a fixed order (mobile, home, business, fax, pager, office), each with
     * its own type code. Empty fields add nothing, so an entry with no numbers yields an empty
     * list.
     */
    fun getPhoneNumbers(ldapContactDataObject: LdapDirectoryItem): MutableList<PhoneNumber> {
        val phoneNumbers = mutableListOf<PhoneNumber>()
        if (!TextUtils.isEmpty(ldapContactDataObject.mobile)) {
            phoneNumbers.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 2, ldapContactDataObject.mobile))
        }
        if (!TextUtils.isEmpty(ldapContactDataObject.homePhoneNumber)) {
            phoneNumbers.add(
                PhoneNumber(
                    PhoneNumber.MainType.PHONE_NUMBER,
                    1, ldapContactDataObject.homePhoneNumber
                )
            )
        }
        if (!TextUtils.isEmpty(ldapContactDataObject.businessPhoneNumber)) {
            phoneNumbers.add(
                PhoneNumber(
                    PhoneNumber.MainType.PHONE_NUMBER,
                    3, ldapContactDataObject.businessPhoneNumber
                )
            )
        }
        if (!TextUtils.isEmpty(ldapContactDataObject.fax)) {
            phoneNumbers.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 5, ldapContactDataObject.fax))
        }
        if (!TextUtils.isEmpty(ldapContactDataObject.pager)) {
            phoneNumbers.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 6, ldapContactDataObject.pager))
        }
        if (!TextUtils.isEmpty(ldapContactDataObject.officePhoneNumber)) {
            phoneNumbers.add(
                PhoneNumber(
                    PhoneNumber.MainType.PHONE_NUMBER,
                    3, ldapContactDataObject.officePhoneNumber
                )
            )
        }
        return phoneNumbers
    }

    /**
     * Returns null rather than an empty number when the softphone field is empty, which is why the
     * caller checks before adding.
     */
    fun getSoftphoneNumber(ldapContactDataObject: LdapDirectoryItem): PhoneNumber? {
        return if (!TextUtils.isEmpty(ldapContactDataObject.softphone)) {
            PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -999, ldapContactDataObject.softphone)
        } else null
    }
}
