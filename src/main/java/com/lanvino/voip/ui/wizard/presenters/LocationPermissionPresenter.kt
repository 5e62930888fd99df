/*
 * Supplies the texts, labels and logo for the location permission wizard screen and stores a
 * never-show flag. The description changes with the FeatureAddGpsSipHeader setting and the Android
 * version.
 */
package com.lanvino.voip.ui.wizard.presenters

import android.os.Build

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

class LocationPermissionPresenter : AbstractPermissionPresenter() {
    /**
     * Nullable, but every use unwraps it with !!, so a null settings object throws
     * NullPointerException.
     */
    private val settings: ISettings<ESetting>? get() = BriaGraph.getSettings()

    override val title: String get() = getString(R.string.tLocationPermissionTitle)

    override val description: String
        get() {
            // With the feature on, API 30 (R) or newer gets the 911 text and older gets the
            // LessThan11 variant, so API 29 yields tLocationPermissionDescription911LessThan11.
            // With it off, the BT text is shown.
            return if (settings!!.getBool(ESetting.FeatureAddGpsSipHeader)) {
                val descriptionResId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    R.string.tLocationPermissionDescription911
                } else {
                    R.string.tLocationPermissionDescription911LessThan11
                }
                LocalString.getExtStr(context, descriptionResId)
            } else {
                LocalString.getExtStr(context,R.string.tLocationPermissionDescriptionBT)
            }
        }

    override val labelLeft: String get() = getString(R.string.tSkip)

    override val labelRight: String get() = getString(R.string.tShow)

    fun storeNeverShowScreen(neverShowScreen: Boolean) {
        // Only a true value is stored; false leaves the setting as it was.
        if (neverShowScreen) {
            settings!!.set(ESetting.LocationPermissionNeverShow, true)
        }
    }

    override val logo: Int get() = R.drawable.ic_wizzard_location

}
