package com.lanvino.common.controller.contacts.local.favorites

/** A contact of Android's contacts among the favorites; [preferredAddress] is the number remembered to call it on. */
class FavoriteDataItem(val contactID: String, val name: String?, var preferredAddress: String? = null)
