package com.lanvino.common.controller.contacts.local.data

/** One e-mail address of a contact. */
class ContactEmailAddressData(val address: String)
