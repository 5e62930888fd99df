/*
 * Extension properties over FriendDataObject that classify its contact type and expose each phone
 * sub type as one readable and writable string. Each getter scans phones for the first entry with
 * the matching sub type and returns its number. Each setter changes that same entry in place, or
 * appends a new PHONE_NUMBER entry when none exists. Later entries with a repeated sub type are
 * never read or written.
 */
package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.controller.contacts.local.data.PhoneNumber

/**
 * Only ePab counts as basic and only eGab as directory; any other type makes both false.
 */
val FriendDataObject.isBasicFriend get() = type == FriendDataObject.ContactType.ePab
val FriendDataObject.isDirectoryFriend get() = type == FriendDataObject.ContactType.eGab

// Phone sub types: -999 softphone, 1 home, 2 mobile, 3 work, 5 fax, 6 pager
var FriendDataObject.softphoneNumber: String
    set(newSoftphone) {
        // Only the first entry with sub type -999 is used. A new entry is appended when there is
        // none; otherwise its number is overwritten in place.
        val phone = phones.firstOrNull { it.subType == -999 }
        if (phone == null) {
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -999, newSoftphone))
        } else {
            phone.number = newSoftphone
        }
    }
    get() {
        // A missing entry and an entry with an empty number both read as "", so callers cannot
        // tell the two apart.
        return phones.firstOrNull { it.subType == -999 }?.number ?: ""
    }

var FriendDataObject.homeNumber: String
    set(newPhone) {
        val phone = phones.firstOrNull { it.subType == 1 }
        if (phone == null) {
            // Even setting "" appends an entry here, so phones grows by one the first time each
            // sub type is written.
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 1, newPhone))
        } else {
            phone.number = newPhone
        }
    }
    get() {
        return phones.firstOrNull { it.subType == 1 }?.number ?: ""
    }

var FriendDataObject.faxNumber: String
    set(newPhone) {
        val phone = phones.firstOrNull { it.subType == 5 }
        if (phone == null) {
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 5, newPhone))
        } else {
            phone.number = newPhone
        }
    }
    get() {
        return phones.firstOrNull { it.subType == 5 }?.number ?: ""
    }

var FriendDataObject.pagerNumber: String
    set(newPhone) {
        val phone = phones.firstOrNull { it.subType == 6 }
        if (phone == null) {
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 6, newPhone))
        } else {
            // The matched PhoneNumber is changed through its mutable number field, so other code
            // that holds this object sees the new value.
            phone.number = newPhone
        }
    }
    get() {
        return phones.firstOrNull { it.subType == 6 }?.number ?: ""
    }

var FriendDataObject.mobileNumber: String
    set(newPhone) {
        val phone = phones.firstOrNull { it.subType == 2 }
        if (phone == null) {
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 2, newPhone))
        } else {
            phone.number = newPhone
        }
    }
    get() {
        return phones.firstOrNull { it.subType == 2 }?.number ?: ""
    }

var FriendDataObject.workNumber: String
    set(newPhone) {
        val phone = phones.firstOrNull { it.subType == 3 }
        if (phone == null) {
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 3, newPhone))
        } else {
            phone.number = newPhone
        }
    }
    get() {
        // Work uses sub type 3; no accessor here reads or writes sub type 4.
        return phones.firstOrNull { it.subType == 3 }?.number ?: ""
    }
