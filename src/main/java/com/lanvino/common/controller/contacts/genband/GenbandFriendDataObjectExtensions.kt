package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.controller.contacts.local.data.PhoneNumber

val FriendDataObject.isBasicFriend get() = type == FriendDataObject.ContactType.ePab
val FriendDataObject.isDirectoryFriend get() = type == FriendDataObject.ContactType.eGab

// Phone sub types: -999 softphone, 1 home, 2 mobile, 3 work, 5 fax, 6 pager
var FriendDataObject.softphoneNumber: String
    set(newSoftphone) {
        // Only the first entry with sub type -999 is used. A new entry is appended when there is
        // none; otherwise its number is overwritten in place.
        val it = phones.firstOrNull { it.subType == -999 }
        if (it == null) {
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -999, newSoftphone))
        } else {
            // This cannot throw, because reaching here means the entry found above exists.
            val prevObj = phones.first { it.subType == -999 }
            prevObj.number = newSoftphone
        }
    }
    get() {
        // Returns an empty string when no -999 entry exists or its number is null.
        val it = phones.firstOrNull { it.subType == -999 }
        return it?.number ?: ""
    }

/**
 * The home, fax, pager, mobile and work properties repeat the softphone pattern with sub types 1,
 * 5, 6, 2 and 3.
 */
var FriendDataObject.homeNumber: String
    set(newPhone) {
        val it = phones.firstOrNull { it.subType == 1 }
        if (it == null) {
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 1, newPhone))
        } else {
            val prevObj = phones.first { it.subType == 1 }
            prevObj.number = newPhone
        }
    }
    get() {
        val it = phones.firstOrNull { it.subType == 1 }
        return it?.number ?: ""
    }

var FriendDataObject.faxNumber: String
    set(newPhone) {
        val it = phones.firstOrNull { it.subType == 5 }
        if (it == null) {
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 5, newPhone))
        } else {
            val prevObj = phones.first { it.subType == 5 }
            prevObj.number = newPhone
        }
    }
    get() {
        val it = phones.firstOrNull { it.subType == 5 }
        return it?.number ?: ""
    }

var FriendDataObject.pagerNumber: String
    set(newPhone) {
        val it = phones.firstOrNull { it.subType == 6 }
        if (it == null) {
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 6, newPhone))
        } else {
            val prevObj = phones.first { it.subType == 6 }
            prevObj.number = newPhone
        }
    }
    get() {
        val it = phones.firstOrNull { it.subType == 6 }
        return it?.number ?: ""
    }

var FriendDataObject.mobileNumber: String
    set(newPhone) {
        val it = phones.firstOrNull { it.subType == 2 }
        if (it == null) {
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 2, newPhone))
        } else {
            val prevObj = phones.first { it.subType == 2 }
            prevObj.number = newPhone
        }
    }
    get() {
        val it = phones.firstOrNull { it.subType == 2 }
        return it?.number ?: ""
    }

var FriendDataObject.workNumber: String
    set(newPhone) {
        val it = phones.firstOrNull { it.subType == 3 }
        if (it == null) {
            phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 3, newPhone))
        } else {
            val prevObj = phones.first { it.subType == 3 }
            prevObj.number = newPhone
        }
    }
    get() {
        val it = phones.firstOrNull { it.subType == 3 }
        return it?.number ?: ""
    }
