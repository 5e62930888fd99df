/*
 * Builds the pages for the What's New screen from three parallel resource arrays and says whether
 * a skip button is needed. It also gives a colour that contrasts with the stored navigation bar
 * colour and marks the screen complete through WizardManager.
 */
package com.lanvino.voip.ui.wizard.presenters

import android.text.TextUtils

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.LocalString
import com.lanvino.common.wizard.WizardManager
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.WhatsNewInfo

class WhatsNewPresenter : AbstractPresenter() {
    private val settings: ISettings<ESetting> get() = BriaGraph.getSettings()

    private val wizardManager: WizardManager get() = BriaGraph.getWizardManager()

    /**
     * The loop runs over the descriptions array and reads titles and images at the same index. An
     * entry with an empty description is left out entirely, so descriptions ["a", "", "c"] give
     * two pages from indices 0 and 2. A missing image resolves to 0. Every entry has its hyperlink
     * flag set to false.
     */
    fun getData(): List<WhatsNewInfo> = mutableListOf<WhatsNewInfo>().apply {
        val images = resources.obtainTypedArray(R.array.whats_new_drawables)
        val titles = context.resources.getStringArray(R.array.whats_new_title_array)
        val descriptions = context.resources.getStringArray(R.array.whats_new_description_array)

        descriptions.indices.forEach {
            val desc = descriptions[it]
            if (!TextUtils.isEmpty(desc)) {
                add(
                    WhatsNewInfo(
                        images.getResourceId(it, 0),
                        LocalString.getBrandedString(context, titles[it]),
                        LocalString.getBrandedString(context, desc),
                        false
                    )
                )
            }
        }
        // The TypedArray is released once all resource ids have been read.
        images.recycle()
    }

    fun getNavBarContrastColor(): Int {
        val settingColor = settings.getStr(ESetting.ColorNavBar)
        // The colour is stored as a string setting and decoded before the contrast colour is
        // computed.
        val rgb = Coloring.decodeColor(settingColor)
        return Coloring.getContrastColor(rgb)
    }

    fun storeWhatsNewSetting() {
        wizardManager.setWhatsNewComplete()
    }

    fun shouldShowSkipButton(): Boolean {
        // The list is rebuilt from resources on each call, and the result is true only when two or
        // more pages have a non-empty description.
        return getData().size > SINGLE_PAGE
    }

    companion object {
        private const val SINGLE_PAGE = 1
    }
}
