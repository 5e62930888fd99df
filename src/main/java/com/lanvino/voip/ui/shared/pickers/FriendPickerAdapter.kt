package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uireusable.TextListAdapter

/** The buddies to pick from; a tap picks one. */
class FriendPickerAdapter(items: List<FriendListItem>, branding: Branding, onClick: (FriendListItem) -> Unit) :
    TextListAdapter<FriendListItem>(items, { it.text }, onClick) {
    fun setData(items: List<FriendListItem>) = setItems(items)
}
