/*
 * Serializable record of the string attributes of one LDAP directory entry, each defaulting to an
 * empty string rather than null. Other code reads the public fields directly and uses
 * uniqueIdentifier as a fallback label when no name can be shown.
 */
package com.lanvino.common.controller.contacts.ldap

import com.lanvino.common.controller.settings.core.types.SettingTypeId
import java.io.Serializable

class LdapDirectoryItem : Serializable {

    @JvmField
    @SettingTypeId("STR")
    protected var nickName: String = ""

    @JvmField
    @SettingTypeId("STR")
    var businessPhoneNumber: String = ""

    @JvmField
    @SettingTypeId("STR")
    var officePhoneNumber: String = ""

    @JvmField
    @SettingTypeId("STR")
    var emailAddress: String = ""

    @JvmField
    @SettingTypeId("STR")
    var fax: String = ""

    @JvmField
    @SettingTypeId("STR")
    var firstName: String = ""

    @JvmField
    @SettingTypeId("STR")
    var homePhoneNumber: String = ""

    @JvmField
    @SettingTypeId("STR")
    var lastName: String = ""

    @JvmField
    @SettingTypeId("STR")
    var mobile: String = ""

    @JvmField
    @SettingTypeId("STR")
    var pager: String = ""

    @JvmField
    @SettingTypeId("STR")
    var softphone: String = ""

    @JvmField
    @SettingTypeId("STR")
    var department: String = ""

    @JvmField
    @SettingTypeId("STR")
    var jabber: String = ""

    @JvmField
    @SettingTypeId("STR")
    var jobTitle: String = ""

    @JvmField
    @SettingTypeId("STR")
    var city: String = ""

    constructor()

    constructor(nickName: String, firstName: String, lastName: String) {
        this.nickName = nickName
        this.firstName = firstName
        this.lastName = lastName
    }

    /**
     * Joins the non-empty values of nickname, first name, last name, business, office, home and
     * mobile numbers, in that order, with "|" and no leading separator. Example: nickname "",
     * first "Ann", mobile "555" gives "Ann|555". Email, fax, pager, softphone and the remaining
     * fields are ignored, and an entry with all of these empty yields "".
     */
    fun uniqueIdentifier(): String {
        var uniqueValue = ""
        if (nickName.isNotEmpty()) {
            uniqueValue += nickName
        }
        if (firstName.isNotEmpty()) {
            if (uniqueValue.isEmpty()) uniqueValue += firstName else uniqueValue += "|$firstName"
        }
        if (lastName.isNotEmpty()) {
            if (uniqueValue.isEmpty()) uniqueValue += lastName else uniqueValue += "|$lastName"
        }
        if (businessPhoneNumber.isNotEmpty()) {
            if (uniqueValue.isEmpty()) uniqueValue += businessPhoneNumber else uniqueValue += "|$businessPhoneNumber"
        }
        if (officePhoneNumber.isNotEmpty()) {
            if (uniqueValue.isEmpty()) uniqueValue += officePhoneNumber else uniqueValue += "|$officePhoneNumber"
        }
        if (homePhoneNumber.isNotEmpty()) {
            if (uniqueValue.isEmpty()) uniqueValue += homePhoneNumber else uniqueValue += "|$homePhoneNumber"
        }
        if (mobile.isNotEmpty()) {
            if (uniqueValue.isEmpty()) uniqueValue += mobile else uniqueValue += "|$mobile"
        }
        return uniqueValue
    }

}
