package com.lanvino.common.ui

import android.view.View

fun View.onClick(action: () -> Unit) {
    setOnClickListener { action() }
}
