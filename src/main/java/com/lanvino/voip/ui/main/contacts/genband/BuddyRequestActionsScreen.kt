/*
 * Answers one friend request from a dialog. The URI comes from the screen's bundle and is shown,
 * and either button passes it to the Genband contact module and then closes the holder dialog.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.view.LayoutInflater
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.presenters.PlainPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.databinding.BuddyRequestActionsBinding

/** Accepts or declines the friend request of BUDDY_REQUEST_URI, then closes. */
class BuddyRequestActionsScreen : AbstractScreen<PlainPresenter, BuddyRequestActionsBinding>() {
    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = BuddyRequestActionsBinding.inflate(inflater)

    override fun getPresenterClass() = PlainPresenter::class.java

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle or key yields an empty URI.
        val uri = savedInstanceState?.getString("BUDDY_REQUEST_URI") ?: ""
        // Throws when there is no Genband contact module; it is read once, so both buttons use the
        // same module.
        val module = BriaGraph.getGenbandContactModule()!!
        binding.buddyRequestUri.text = uri
        binding.buddyRequestAccept.onClick {
            module.acceptFriendRequest(uri)
            // Closes as soon as the request is handed to the module, without waiting for any
            // answer.
            dismissScreenHolderDialog()
        }
        binding.buddyRequestDecline.onClick {
            module.declineFriendRequest(uri)
            dismissScreenHolderDialog()
        }
    }
}
