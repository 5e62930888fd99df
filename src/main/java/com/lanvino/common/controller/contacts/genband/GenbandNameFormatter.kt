package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.controller.contacts.ContactNameFormatter
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy

/** Names Genband friends and directory entries; one without first and last name goes by nick name, then by id. */
class GenbandNameFormatter(arrangement: ContactNamesArrangement, sortBy: ContactsSortBy) :
    ContactNameFormatter(arrangement, sortBy) {
    fun formatNameForDisplay(friend: FriendDataObject): String =
        formatName(friend.firstName, friend.lastName, fallback(friend))

    fun formatNameForSorting(friend: FriendDataObject): String =
        formatNameForSorting(friend.firstName, friend.lastName, fallback(friend))

    private fun fallback(friend: FriendDataObject) = friend.nickName.ifBlank { friend.uniqueIdentifier ?: "" }
}
