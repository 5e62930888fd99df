/*
 * Holds the page address, toolbar title and POST body for the web view screen, and reads the
 * clear-text traffic setting.
 */
package com.lanvino.voip.ui.main.settings.webview

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

class WebViewPresenter : AbstractPresenter() {

    var url: String = ""
    var title: String = context.getString(R.string.tWebViewTitle)
    var param: String = ""

    private val settings: Settings
        get() = BriaGraph.getSettings()

    fun isFeaturePermitClearTextTraffic() =
        settings.getBool(ESetting.FeaturePermitClearTextTraffic)
}
