package com.lanvino.common.controller.settings.core.types

/** How a setting's stored text is read. */
sealed class SettingType {
    object Bool : SettingType()
    object Int : SettingType()
    object Str : SettingType()

    class Enum<T : kotlin.Enum<T>>(val enumClass: Class<T>) : SettingType() {
        fun getInstance(): EnumSetting<T> = EnumSetting(enumClass)
    }

    /** A value of an enum setting, assigned before it is stored. */
    class EnumSetting<T : kotlin.Enum<T>>(val enumClass: Class<T>) {
        var value: T? = null
            private set

        fun assign(value: T) {
            this.value = value
        }
    }
}
