package com.lanvino.common.rx

/** A signal that carries nothing: only that something happened. */
object GenericSignal
