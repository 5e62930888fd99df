package com.lanvino.common.modules.android

import com.lanvino.common.util.Log

/** Logs through which component the app was entered. */
object EntryPointTracker {
    @JvmStatic
    fun track(entryPoint: String) {
        Log.i("EntryPointTracker", "entered through $entryPoint")
    }
}
