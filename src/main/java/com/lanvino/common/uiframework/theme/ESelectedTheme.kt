package com.lanvino.common.uiframework.theme

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import com.lanvino.common.R

/** The theme a user can choose, with the night mode it sets and its label. */
enum class ESelectedTheme(val nightMode: Int, @StringRes val stringRes: Int) {
    Light(AppCompatDelegate.MODE_NIGHT_NO, R.string.tThemeLight),
    Dark(AppCompatDelegate.MODE_NIGHT_YES, R.string.tThemeDark),
    SystemDefault(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, R.string.tThemeSystemDefault),
}
