package com.lanvino.common.controller.contacts.local.data

/** One number of a contact: its kind, its sub type (1 home, 2 mobile, 3 work, 5 fax, 6 pager, -999 softphone) and the number. */
class PhoneNumber(val mainType: MainType, val subType: Int, var number: String?) {
    enum class MainType { PHONE_NUMBER }
}
