package com.lanvino.common.controller.settings

import com.lanvino.common.controller.settings.core.types.SettingType

/** The app's settings, each with its type and the value it has until one is stored. */
enum class ESetting(val type: SettingType, val defaultValue: String) {
    FeatureRecolorNavigationBar(SettingType.Bool, "true"),
    FeaturePermitClearTextTraffic(SettingType.Bool, "false"),
    HelpUrl(SettingType.Str, "help.lanvino.com"),
    SelectedTheme(SettingType.Enum(com.lanvino.common.uiframework.theme.ESelectedTheme::class.java), "SystemDefault"),
}
