/*
 * A settings reader that can also store a value per setting.
 */
package com.lanvino.common.controller.settings

interface ISettings<E : Enum<E>> : ISettingsReader<E> {
    fun set(setting: E, value: Any)
}
