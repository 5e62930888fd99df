package com.lanvino.common.kotlin

import com.lanvino.common.util.Log

/** Runs [block]; an exception it throws is logged and dropped. */
inline fun catch_(block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        Log.fail("catch_", e)
    }
}
