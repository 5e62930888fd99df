package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.genband.softphoneNumber
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter

/** Adds a Genband friend, or edits the one that the bundle names (FRIEND_KEY), and saves it on the server. */
class FriendEditPresenter : AbstractPresenter() {
    enum class ScreenMode { ACTION_ADD, ACTION_EDIT }

    var friend = FriendDataObject(FriendDataObject.ContactType.ePab)
        private set

    fun load(bundle: Bundle?) {
        if (bundle?.getSerializable(SCREEN_MODE_KEY) == ScreenMode.ACTION_EDIT) {
            BriaGraph.getGenbandContactModule()?.getContact(bundle.getString(FRIEND_KEY))?.let { friend = it }
        }
        // A conversation's party (ContactEditPresenter's keys): the friend CONTACT_ID, or a new one with the conversation's name, gets its address.
        bundle?.getString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER)?.let { address ->
            bundle.getString("CONTACT_ID")?.let { BriaGraph.getGenbandContactModule()?.getContact(it) }?.let { friend = it }
                ?: bundle.getString(ContactEditPresenter.KEY_DISPLAY_NAME)?.let { friend.firstName = it }
            friend.softphoneNumber = address
        }
    }

    fun save(firstName: String, lastName: String, softphone: String) {
        friend.firstName = firstName
        friend.lastName = lastName
        friend.softphoneNumber = softphone
        BriaGraph.getGenbandContactModule()?.saveFriend(friend)
    }

    companion object {
        const val SCREEN_MODE_KEY = "FriendEditPresenter.SCREEN_MODE_KEY"
        const val FRIEND_KEY = "FRIEND_KEY"
    }
}
