/*
 * Gives Java callers a list filter that takes a Kotlin predicate.
 */
package com.lanvino.common.util.kotlin

object ListUtils {
    @JvmStatic
    fun <T> filter(list: List<T>, predicate: (T) -> Boolean): List<T> = list.filter(predicate)
}
