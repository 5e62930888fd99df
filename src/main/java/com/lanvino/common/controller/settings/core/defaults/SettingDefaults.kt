package com.lanvino.common.controller.settings.core.defaults

import android.content.Context
import com.lanvino.common.controller.settings.ESetting

/** The values that the settings have until one is stored. */
class SettingDefaults private constructor() {
    fun getStr(setting: ESetting): String = setting.defaultValue

    companion object {
        private val instance = SettingDefaults()

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun get(context: Context): SettingDefaults? = instance
    }
}
