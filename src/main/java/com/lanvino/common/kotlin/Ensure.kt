package com.lanvino.common.kotlin

/** Runs [block] as an expression, so that a `when` ending it must cover every case. */
inline fun <T> ensure(block: () -> T): T = block()
