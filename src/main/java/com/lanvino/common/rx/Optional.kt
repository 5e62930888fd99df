package com.lanvino.common.rx

/** A value or none, for streams that can't carry null. */
class Optional<T> private constructor(private val value: T?) {
    fun asNullable(): T? = value

    companion object {
        fun <T> fromNullable(value: T?): Optional<T> = Optional(value)
    }
}
