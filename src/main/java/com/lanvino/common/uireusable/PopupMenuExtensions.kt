package com.lanvino.common.uireusable

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import com.lanvino.common.util.Log

/** Calls [action] with the item chosen; what it throws is logged. */
fun PopupMenu.onMenuItemClickWithCatch(action: (MenuItem) -> Unit) {
    setOnMenuItemClickListener { item ->
        try {
            action(item)
        } catch (e: Exception) {
            Log.e("PopupMenu", "menu action failed", e)
        }
        true
    }
}
