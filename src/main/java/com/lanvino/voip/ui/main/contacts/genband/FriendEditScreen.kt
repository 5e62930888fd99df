/*
 * Edits a Genband friend. The presenter loads the friend from the bundle and the fields are filled
 * from it once. Save hands the three texts back to the presenter, which writes them onto the
 * friend and saves it, and the screen then closes in whichever way it was shown.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.view.LayoutInflater
import com.lanvino.common.controller.contacts.genband.softphoneNumber
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.databinding.FriendEditScreenBinding

/** The friend's names and softphone number; saving closes the screen. */
class FriendEditScreen : AbstractScreen<FriendEditPresenter, FriendEditScreenBinding>() {
    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = FriendEditScreenBinding.inflate(inflater)

    override fun getPresenterClass() = FriendEditPresenter::class.java

    override fun getTitle(): String = getString(R.string.tEdit)

    override fun getToolbarNavigationAction() = ToolbarNavigationAction.Up

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // load must run before the fields read presenter.friend; with no bundle, the friend stays
        // the new one that the presenter created.
        presenter.load(savedInstanceState)
        binding.friendEditFirstName.setText(presenter.friend.firstName)
        binding.friendEditLastName.setText(presenter.friend.lastName)
        binding.friendEditSoftphone.setText(presenter.friend.softphoneNumber)
        binding.friendEditSave.onClick {
            // The texts are read when Save is tapped, so edits made since onCreate are saved; an
            // empty field saves an empty value.
            presenter.save(binding.friendEditFirstName.text.toString(), binding.friendEditLastName.text.toString(),
                binding.friendEditSoftphone.text.toString())
            // In a holder dialog the dialog is dismissed; otherwise the activity closes the
            // screen.
            if (holderDialog != null) dismissScreenHolderDialog() else (activity as AbstractActivity).closeScreen()
        }
    }
}
