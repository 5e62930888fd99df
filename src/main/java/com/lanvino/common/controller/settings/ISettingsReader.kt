/*
 * Typed reads of settings keyed by an enum; Settings stores each as text.
 */
package com.lanvino.common.controller.settings

interface ISettingsReader<E : Enum<E>> {
    fun getBool(setting: E): Boolean
    fun getStr(setting: E): String?
    fun getInt(setting: E): Int
    fun getLong(setting: E): Long
    fun <T> getList(setting: E, itemClass: Class<T>): List<T>?
}
