package com.lanvino.voip.ui.main.misc

import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.ui.main.settings.webview.WebViewScreen

/** The screens that MainActivity shows. */
enum class EMainScreenList(override val screenClass: Class<out AbstractScreen<*, *>>) : IScreenEnum {
    WEB_VIEW(WebViewScreen::class.java),
}
