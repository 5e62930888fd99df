/*
 * Shorthand for setting a view's click action and its shown or gone state.
 */
package com.lanvino.common.ui

import android.view.View

fun View.onClick(action: () -> Unit) {
    setOnClickListener { action() }
}

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}
