package com.lanvino.common.ui

import android.os.Looper

/** Dialogs are created on the main thread only. */
object CreateDialogThreadCheck {
    @JvmStatic
    fun check() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "A dialog must be created on the main thread" }
    }
}
