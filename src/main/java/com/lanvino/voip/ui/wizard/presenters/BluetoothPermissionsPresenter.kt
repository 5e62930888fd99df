/*
 * Supplies the texts, button labels and logo for the Bluetooth permission wizard screen and
 * records when the user opts never to see it again.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

class BluetoothPermissionsPresenter : AbstractPermissionPresenter() {
    /**
     * Looked up from BriaGraph on each access rather than held.
     */
    private val settings: Settings get() = BriaGraph.getSettings()

    override val title: String get() = getString(R.string.tBtConnectPermission)

    override val description: String get() = LocalString.getExtStr(context, R.string.tBtConnectPermissionDesc)

    override val labelLeft: String get() = getString(R.string.tSkip)

    override val labelRight: String get() = getString(R.string.tShow)

    fun storeNeverShowScreen(value: Boolean) {
        // Only true is written, so passing false leaves any earlier stored flag unchanged.
        if(value)
            settings.set(ESetting.BluetoothPermissionsNeverShow, true)
    }

    override val logo: Int get() = R.drawable.ic_wizzard_bluetooth
}
