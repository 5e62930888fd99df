/*
 * Builds the friends tab's single list. Each refresh rebuilds the list from scratch out of the
 * Genband module's basic friends and the SIP and XMPP buddies that pass the availability filter,
 * sorts it by sort name, keeps the search matches and highlights the matched text. It then fires
 * both the list event and the request event. Refresh runs on create, on each subscribe, on every
 * module change and on each search or filter change. The subscription to module changes lasts from
 * onCreate to onDestroy.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.contacts.genband.isBasicFriend
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.TextListAdapter
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.voip.ui.shared.pickers.FriendListItem
import io.reactivex.disposables.Disposable

/**
 * The friends tab: Genband friends with the SIP and XMPP buddies, sorted by name, narrowed by the
 * search text and the online filter; and the friend requests. Follows each change on the server.
 */
class FriendTabPresenter : AbstractPresenter() {
    enum class Events : IPresenterEventTypeEnum { LIST_UPDATED, SHOW_TOAST, REQUESTS_UPDATED }

    /**
     * A getter, so each use fetches the module again; it throws when there is no Genband contact
     * module.
     */
    private val module get() = BriaGraph.getGenbandContactModule()!!
    private var searchQuery = ""
    private var filterType = BuddyAvailability.All
    private var changes: Disposable? = null

    var data = FriendAdapter.ListData(emptyList())
        private set
    val adapterState = TextListAdapter.AdapterState<FriendListItem>()
    var buddyRequestItems: List<BuddyRequest> = emptyList()
        private set
    val buddyFilterType: BuddyAvailability
        get() = filterType

    override fun onCreate() {
        super.onCreate()
        // Kept until onDestroy, so the list refreshes even while no screen is subscribed.
        changes = module.changes.subscribe { refresh() }
        refresh()
    }

    override fun onSubscribe() {
        super.onSubscribe()
        refresh()
    }

    override fun onDestroy() {
        changes?.dispose()
        super.onDestroy()
    }

    fun setSearchText(text: String) {
        searchQuery = text
        refresh()
    }

    fun setBuddyFilterType(value: BuddyAvailability) {
        filterType = value
        refresh()
    }

    private fun refresh() {
        val formatter = BriaGraph.getGenbandNameFormatterHolder().current
        // The module filters Genband friends by filterType, and only basic friends pass; SIP and
        // XMPP buddies are filtered here by accept.
        val items = module.getFriendList(filterType).filter(FriendDataObject::isBasicFriend)
            .map { FriendListItem.of(it, context, ::getString, formatter) } +
            BriaGraph.getSipBuddies().allBuddies.filter { filterType.accept(it) }.map { FriendListItem.of(it, context, ::getString) } +
            BriaGraph.getXmppBuddies().allBuddies.filter { filterType.accept(it) }.map { FriendListItem.of(it, context, ::getString) }
        val tokens = QueryFilter.getQueryTokens(searchQuery)
        val queryFilter = QueryFilter(BriaGraph.getBranding().colorBrandTint)
        // Sorted before filtering, so the result keeps the order that FriendAdapter's index relies
        // on.
        val found = items.sortedBy(FriendListItem::nameForSorting).filter { queryFilter.isMatch(it.nameForDisplay, tokens) }
        // nameForDisplay is replaced on each item with its highlighted form; a null result becomes
        // an empty name.
        found.forEach { it.nameForDisplay = queryFilter.colorizeMatchesPossiblyModifyingCharSequence(it.nameForDisplay, tokens) ?: "" }
        data = FriendAdapter.ListData(found)
        buddyRequestItems = module.friendRequests
        // Both events fire on every refresh, even when only one part changed.
        firePresenterEvent(Events.LIST_UPDATED)
        firePresenterEvent(Events.REQUESTS_UPDATED)
    }

    /**
     * Answers each request in the current list with its own call to the module.
     */
    fun acceptAllFriendRequests() = buddyRequestItems.forEach { module.acceptFriendRequest(it.uri) }

    fun declineAllFriendRequests() = buddyRequestItems.forEach { module.declineFriendRequest(it.uri) }

    /**
     * The requests show whenever there is at least one of them.
     */
    fun isFriendRequestRecyclerContainerVisible(): Boolean = buddyRequestItems.isNotEmpty()

    /** Accept all and decline all show for more than one request. */
    fun isFriendRequestButtonsContainerVisible(): Boolean = buddyRequestItems.size > 1

    /** Deletes an XMPP buddy from the XMPP account's contacts, any other item from the primary account's. */
    fun deleteFriend(id: String) =
        if (data.items.firstOrNull { it.id == id }?.source is FriendListItem.Source.Xmpp) BriaGraph.getXmppBuddies().deleteBuddy(id) else module.deleteFriend(id)

    /** Whether an account that reaches the long-pressed item by IM is registered. */
    fun canSendImActiveItem(): Boolean {
        // With no long-pressed item, there is no IM.
        val item = adapterState.activeItem ?: return false
        val type = if (item.source is FriendListItem.Source.Xmpp) EAccountType.Xmpp else EAccountType.Sip
        // Any registered account of the matching type counts; for example, a SIP buddy with one
        // registered SIP account gives true.
        return BriaGraph.accounts.getAccounts().any { it.type == type && it.state == ERegistrationState.Registered }
    }
}
