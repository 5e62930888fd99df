/*
 * Reads a colour text from the settings each time it is used and applies it as a tint, so a
 * changed setting shows on the next call. Color.parseColor throws for text it can't parse, and
 * these methods pass that on.
 */
package com.lanvino.common.uiframework.branding

import android.content.res.ColorStateList
import android.widget.ImageButton
import android.widget.ProgressBar
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.customelements.internal.views.indexer.FastScrollRecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring

/** Colours views with the brand's colours, which the settings hold as text. */
class Branding(private val settings: Settings) {
    val colorBrandTint: Int
        get() = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint))

    fun colorProgressBar(progressBar: ProgressBar, colorSetting: ESetting) {
        val tint = ColorStateList.valueOf(Coloring.decodeColor(settings.getStr(colorSetting)))
        progressBar.progressTintList = tint
        // Both lists are set so that determinate and indeterminate bars take the colour.
        progressBar.indeterminateTintList = tint
    }

    fun colorFloatingActionButton(button: ImageButton, colorSetting: ESetting) {
        button.backgroundTintList = ColorStateList.valueOf(Coloring.decodeColor(settings.getStr(colorSetting)))
    }
}

/** The indexer of the list in the brand's tint. */
fun FastScrollRecyclerView.colorFastRecycler() {
    // Uses the app-wide Branding from BriaGraph and reads the tint again on each call.
    indexerColor = BriaGraph.getBranding().colorBrandTint
}
