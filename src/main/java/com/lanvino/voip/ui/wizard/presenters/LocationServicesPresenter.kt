/*
 * Supplies the texts, labels and logo for the location services wizard screen and stores a
 * never-show flag. The description depends on the FeatureAddGpsSipHeader setting.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

class LocationServicesPresenter : AbstractPermissionPresenter() {
    private val settings: ISettings<ESetting>? get() = BriaGraph.getSettings()

    override val title: String get() = getString(R.string.tLocationServicesTitle)

    override val description: String
        get() {
            // The feature flag picks the 911 text when on and the BT text when off, with no
            // version check here.
            return if (settings!!.getBool(ESetting.FeatureAddGpsSipHeader)) {
                LocalString.getExtStr(context, R.string.tLocationServiceDescription911)
            } else {
                LocalString.getExtStr(context, R.string.tLocationServiceDescriptionBT)
            }
        }

    override val labelLeft: String get() = getString(R.string.tSkip)

    override val labelRight: String get() = getString(R.string.tShow)

    fun storeNeverShowScreen(neverShowScreen: Boolean) {
        // False writes nothing, so an earlier true stays.
        if (neverShowScreen) {
            settings!!.set(ESetting.LocationServicesNeverShow, true)
        }
    }

    override val logo: Int get() = R.drawable.ic_wizzard_location

}
