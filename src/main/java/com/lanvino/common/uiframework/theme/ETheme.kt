package com.lanvino.common.uiframework.theme

/** The theme that is showing. */
enum class ETheme {
    Light,
    Dark,
}
