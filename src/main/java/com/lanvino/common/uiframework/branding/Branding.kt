package com.lanvino.common.uiframework.branding

import android.content.res.ColorStateList
import android.widget.ProgressBar
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uiframework.coloring.Coloring

/** Colours views with the brand's colours, which the settings hold as text. */
class Branding(private val settings: Settings) {
    val colorBrandTint: Int
        get() = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint))

    fun colorProgressBar(progressBar: ProgressBar, colorSetting: ESetting) {
        val tint = ColorStateList.valueOf(Coloring.decodeColor(settings.getStr(colorSetting)))
        progressBar.progressTintList = tint
        progressBar.indeterminateTintList = tint
    }
}
