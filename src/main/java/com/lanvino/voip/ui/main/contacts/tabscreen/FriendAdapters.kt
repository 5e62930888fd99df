package com.lanvino.voip.ui.main.contacts.tabscreen

import android.view.View
import android.widget.SectionIndexer
import com.lanvino.common.controller.contacts.ContactNameFormatter
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.genband.FriendDataObject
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

    fun setData(data: ListData) = setItems(data.items)

    private fun sectionOf(item: FriendListItem) = item.nameForSorting.take(1).uppercase()

    override fun getSections(): Array<Any> = items.map(::sectionOf).distinct().toTypedArray<Any>()

    override fun getPositionForSection(section: Int): Int =
        items.indexOfFirst { sectionOf(it) == sections.getOrNull(section) }.coerceAtLeast(0)

    override fun getSectionForPosition(position: Int): Int = sections.indexOfFirst { it == items.getOrNull(position)?.let(::sectionOf) }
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
    class ListData(val items: List<FriendDataObject>)

    fun setData(data: ListData) = setItems(data.items)
}
