/*
 * Hosts the contact tabs inside one screen. It builds three or four child screens through the
 * activity, stacks their root views in one container and shows one at a time by visibility. The
 * search box reaches every child by message, and the online switch reaches the children that take
 * it by a direct call. This screen passes its own start, resume, stop and destroy on to each
 * child, so the children follow its lifecycle. A new message opens the friend picker for a result
 * and passes the picked buddy on to the conversation.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.LayoutInflater
import androidx.core.os.bundleOf
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.presenters.PlainPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.afterChange
import com.lanvino.voip.R
import com.lanvino.voip.databinding.ContactRootScreenBinding
import com.lanvino.voip.ui.main.contacts.tabscreen.ICareAboutOnlineFilter
import com.lanvino.voip.ui.main.misc.EMainScreenList

/**
 * The contacts screen: the friends, directory and favorites tabs and the LDAP tab, one shown at a time, started and
 * stopped with this screen. The search text goes to both tabs, the online filter to the tabs that
 * care about it; a new message picks a buddy and opens the conversation with it.
 */
class ContactRootScreen : AbstractScreen<PlainPresenter, ContactRootScreenBinding>() {
    /**
     * Set once in onCreate, in the order friends, directory, favorites, then the LDAP tab when
     * present; the indexes that the buttons pass to showTab rely on this order.
     */
    private lateinit var tabs: List<AbstractScreen<*, *>>

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = ContactRootScreenBinding.inflate(inflater)

    override fun getPresenterClass() = PlainPresenter::class.java

    override fun getTitle(): String = getString(R.string.tContacts)

    override fun getToolbarNavigationAction() = ToolbarNavigationAction.Up

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val host = activity as AbstractActivity
        // The LDAP tab shows while LDAP is on.
        val ldapTab = EMainScreenList.LDAP_DIRECTORY_TAB.takeIf { BriaGraph.ldapModule != null }
        // takeIf yields null when there is no LDAP module, and listOfNotNull drops that null,
        // which leaves three tabs.
        tabs = listOfNotNull(EMainScreenList.FRIEND_TAB, EMainScreenList.FRIEND_DIRECTORY_TAB, EMainScreenList.FAVORITE_TAB, ldapTab)
            .map { host.createScreen(it, null) }
        // Every tab's view is added now, and later only its visibility changes, so switching tabs
        // keeps each tab's own state.
        tabs.forEach { binding.contactRootTabs.addView(it.binding.root) }
        showTab(0)
        binding.contactRootFriendsTab.onClick { showTab(0) }
        binding.contactRootDirectoryTab.onClick { showTab(1) }
        binding.contactRootFavoritesTab.onClick { showTab(2) }
        // With three tabs, index 3 has no tab, and showTab(3) would hide them all; hiding the
        // button keeps that from being reached.
        binding.contactRootLdapTab.setVisible(ldapTab != null)
        binding.contactRootLdapTab.onClick { showTab(3) }
        binding.contactRootSearch.afterChange { text ->
            val message = if (text.isEmpty()) bundleOf(SEARCH_CLOSE_KEY to true) else bundleOf(SEARCH_VALUE_KEY to text)
            // The same bundle goes to every tab, addressed by that tab's screen enum.
            tabs.forEach { sendMessage(message, it.screenEnum) }
        }
        binding.contactRootOnlineOnly.setOnCheckedChangeListener { _, checked ->
            val availability = if (checked) BuddyAvailability.Online else BuddyAvailability.All
            // Only tabs that implement ICareAboutOnlineFilter get the availability; the switch
            // passes the rest by.
            tabs.filterIsInstance<ICareAboutOnlineFilter>().forEach { it.setBuddyAvailability(availability) }
        }
        // The picker's answer comes back through onNewMessage, with FRIEND_PICKER as the sender.
        binding.contactRootNewMessage.onClick { showScreenForResult(EMainScreenList.FRIEND_PICKER, Bundle()) }
    }

    private fun showTab(index: Int) {
        // For an index in range, exactly one tab is visible; an index past the last hides every
        // tab.
        tabs.forEachIndexed { i, tab -> tab.binding.root.setVisible(i == index) }
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Children start with no saved state, after this screen's own start.
        tabs.forEach { it.onStart(null) }
    }

    override fun onResume() {
        super.onResume()
        tabs.forEach { it.onResume() }
    }

    override fun onStop(finishing: Boolean) {
        // Children stop before this screen does, the reverse of the start order.
        tabs.forEach { it.onStop(finishing) }
        super.onStop(finishing)
    }

    override fun onDestroy() {
        // Each child is destroyed through the activity that created it, before this screen's own
        // teardown.
        tabs.forEach { (activity as AbstractActivity).destroyScreen(it) }
        super.onDestroy()
    }

    /** The buddy picked for a new message: its conversation opens. */
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        // Messages from any other sender are ignored; the picker's bundle goes unchanged into the
        // coordinator flow that opens the conversation.
        if (sender == EMainScreenList.FRIEND_PICKER) coordinator.flow(message).goTo(EMainScreenList.CONVERSATION)
    }

    companion object {
        /**
         * Keys of the bundles sent to the tabs; each search message carries just one of the two.
         */
        const val SEARCH_VALUE_KEY = "SEARCH_VALUE_KEY"
        const val SEARCH_CLOSE_KEY = "SEARCH_CLOSE_KEY"
    }
}
