/*
 * Builds the list of contacts a user can pick from, on a worker thread, and hands it to observers
 * through a presenter event. Setting buddyAvailability or searchText schedules a full rebuild.
 * Each rebuild reads Genband friends, XMPP buddies and SIP buddies, filters them by availability,
 * merges and sorts them, and, when there is search text, keeps only matches and highlights them.
 * Assigning cachedList fires NewData, so observers are told to re-read it. cleanSlate empties the
 * list and clears the search text, and clearing the text also schedules a rebuild.
 */
package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.genband.isBasicFriend
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.ThreadExecutors

class FriendPickerPresenter : AbstractPresenter() {
    /**
     * Each dependency is a getter, so it is looked up from BriaGraph on every access rather than
     * captured once.
     */
    private val branding get() = BriaGraph.getBranding()
    private val getString get() = BriaGraph::getString
    /**
     * The non-null assertion throws if there is no Genband contact module, and that would happen
     * inside the scheduled filter work.
     */
    private val genbandContactModule get() = BriaGraph.getGenbandContactModule()!!
    private val genbandAddressBookEntryNameFormatter get() = BriaGraph.getGenbandNameFormatterHolder()
    private val xmppBuddies get() = BriaGraph.getXmppBuddies()
    private val sipBuddies get() = BriaGraph.getSipBuddies()

    /**
     * Every assignment fires NewData, even one that sets an equal list, so subscribed screens
     * re-read this property.
     */
    var cachedList: List<FriendListItem> = emptyList()
        private set(value) {
            field = value
            firePresenterEvent(Event.NewData)
        }

    var buddyAvailability: BuddyAvailability = BuddyAvailability.All
        set(value) {
            field = value
            filter()
        }

    /**
     * Every assignment, including the empty string set by cleanSlate, schedules a rebuild.
     */
    var searchText: String = ""
        set(value) {
            field = value
            filter()
        }

    fun cleanSlate() {
        searchText = ""
        cachedList = emptyList()
    }

    // Merges Genband friends, XMPP and SIP buddies, sorts them and narrows them by the search text
    private fun filter()
    {
        // The lambda reads buddyAvailability and searchText when the work runs, not when it is
        // scheduled, and it sets cachedList off the calling thread.
        ThreadExecutors.scheduleWork {
            val nameFormatter = genbandAddressBookEntryNameFormatter.current
            // Only Genband friends go through isBasicFriend and receive the name formatter, while
            // XMPP and SIP items are built without it.
            val filteredFriends = genbandContactModule.getFriendList(buddyAvailability)
                .filter(FriendDataObject::isBasicFriend)
                .map { friend -> FriendListItem.of(friend, context, getString, nameFormatter) }
            val filteredXmpp = xmppBuddies.allBuddies
                .filter { xmppBuddy -> buddyAvailability.accept(xmppBuddy) }
                .map { xmppBuddy -> FriendListItem.of(xmppBuddy, context, getString) }
            val filteredSip = sipBuddies.allBuddies
                .filter { sipBuddy -> buddyAvailability.accept(sipBuddy) }
                .map { sipBuddy -> FriendListItem.of(sipBuddy, context, getString) }

            // sortedBy is stable, so items with equal sort names keep the Genband, then XMPP, then
            // SIP order.
            var filtered = (filteredFriends)
                .plus(filteredXmpp)
                .plus(filteredSip)
                .sortedBy(FriendListItem::nameForSorting)

            if (searchText.isNotEmpty())
            {
                val queryTokens = QueryFilter.getQueryTokens(searchText)
                val queryFilter = QueryFilter(branding.colorBrandTint)
                filtered = filtered.filter { i -> queryFilter.isMatch(i.nameForDisplay, queryTokens) }
                // Rewrites nameForDisplay in place with brand-tinted highlighting, and a null
                // result leaves an empty name.
                filtered.forEach { i -> i.nameForDisplay = queryFilter.colorizeMatchesPossiblyModifyingCharSequence(i.nameForDisplay, queryTokens) ?: "" }
            }
            cachedList = filtered
        }
    }

    /**
     * NewData carries no payload, so observers must read cachedList themselves.
     */
    enum class Event : IPresenterEventTypeEnum {
        NewData
    }
}
