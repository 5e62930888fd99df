/*
 * Three list adapters built on TextListAdapter. The first shows the merged friends and buddies
 * with a fast-scroll index, the second shows incoming friend requests by URI, and the third shows
 * directory search results. Each one replaces its rows through setItems, and the caller supplies
 * any AdapterState.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.view.View
import android.widget.SectionIndexer
import com.lanvino.common.controller.contacts.ContactNameFormatter
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uireusable.TextListAdapter
import com.lanvino.voip.ui.shared.pickers.FriendListItem

/** The friends and buddies; its sections are the first letters of their sort names. */
class FriendAdapter(
    onClick: (FriendListItem) -> Unit,
    onLongClick: (View, FriendListItem) -> Unit,
    branding: Branding,
    data: ListData,
    adapterState: AdapterState<FriendListItem>,
) : TextListAdapter<FriendListItem>(data.items, { it.text }, onClick, onLongClick, adapterState), SectionIndexer {
    class ListData(val items: List<FriendListItem>)

    // Built from the rows' sort names, so the index is right only when the rows are already in
    // nameForSorting order, which is how FriendTabPresenter sorts them.
    private var index = Sections(data.items.map { it.nameForSorting })

    fun setData(data: ListData) {
        // Rebuilt before setItems, so the index and the rows describe the same list.
        index = Sections(data.items.map { it.nameForSorting })
        setItems(data.items)
    }

    override fun getSections(): Array<Any> = index.sections

    override fun getPositionForSection(section: Int): Int = index.getPositionForSection(section)

    override fun getSectionForPosition(position: Int): Int = index.getSectionForPosition(position)
}

/** The incoming friend requests. */
class BuddyRequestAdapter(items: List<BuddyRequest>, onClick: (BuddyRequest) -> Unit, branding: Branding) :
    TextListAdapter<BuddyRequest>(items, { it.uri }, onClick)

/** The directory entries that a search found, named by [formatter]. */
class FriendDirectoryTabAdapter(
    formatter: ContactNameFormatter,
    onClick: (FriendDataObject) -> Unit,
    onLongClick: (View, FriendDataObject) -> Unit,
    branding: Branding,
    data: ListData,
    adapterState: AdapterState<FriendDataObject>,
) : TextListAdapter<FriendDataObject>(
    data.items,
    { formatter.formatName(it.firstName, it.lastName, it.nickName.ifBlank { it.uniqueIdentifier ?: "" }) },
    onClick, onLongClick, adapterState,
) {
    // Holds the directory rows, which have no index.
    class ListData(val items: List<FriendDataObject>)

    // With no index to keep, only the items change.
    fun setData(data: ListData) = setItems(data.items)
}
