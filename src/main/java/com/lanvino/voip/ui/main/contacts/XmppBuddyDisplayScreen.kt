/*
 * Shows one XMPP buddy as plain text. The screen reads the buddy key from its bundle, and the
 * presenter looks that buddy up among the XMPP buddies and returns one multi-line string for a
 * single text view.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.LayoutInflater
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.databinding.TextScreenBinding

class XmppBuddyDisplayPresenter : AbstractPresenter() {
    /** The buddy's name, address and presence. */
    fun describe(buddyKey: String?): String {
        // A missing key looks up an empty key; when no buddy is found, the key itself is shown, or
        // an empty text if there is no key.
        val buddy = BriaGraph.getXmppBuddies().getBuddy(buddyKey ?: "") ?: return buddyKey ?: ""
        // Three lines: the display name, the buddy key, then the localized online or offline text.
        return listOf(buddy.displayName, buddy.buddyKey, getString(if (buddy.isOnline) R.string.tOnline else R.string.tOffline))
            .joinToString("\n")
    }

    companion object {
        /**
         * Bundle key that carries the buddy key.
         */
        const val KEY_BUDDY_ID = "XmppBuddyDisplayPresenter.KEY_BUDDY_ID"
    }
}

/** Shows an XMPP buddy. */
class XmppBuddyDisplayScreen : AbstractScreen<XmppBuddyDisplayPresenter, TextScreenBinding>() {
    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = TextScreenBinding.inflate(inflater)

    override fun getPresenterClass() = XmppBuddyDisplayPresenter::class.java

    override fun getTitle(): String = getString(R.string.tContact)

    override fun getToolbarNavigationAction() = ToolbarNavigationAction.Up

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key comes from the bundle that onCreate receives; with no bundle, describe gets null
        // and the text is empty.
        binding.textScreenText.text = presenter.describe(savedInstanceState?.getString(XmppBuddyDisplayPresenter.KEY_BUDDY_ID))
    }
}
