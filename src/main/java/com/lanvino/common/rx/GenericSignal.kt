package com.lanvino.common.rx

/** A value that only says that something happened. */
object GenericSignal {
    val SIGNALED = GenericSignal
}
