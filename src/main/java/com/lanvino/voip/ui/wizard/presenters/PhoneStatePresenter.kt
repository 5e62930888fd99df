/*
 * Backs the phone state wizard screen. It supplies its texts and logo, stores and reads whether
 * the permission request was made, and forwards onboarding device registration. It also reports
 * debug mode and can switch on the WizardTweak setting.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

class PhoneStatePresenter : AbstractPermissionPresenter() {
    private val settings: ISettings<ESetting> get() = BriaGraph.getSettings()

    override val title: String get() = getString(R.string.tPhonePermission)

    override val description: String get() = LocalString.getExtStr(context, R.string.tPhoneStateDescription)

    /**
     * The left button reads Decline here, not Skip as on the other permission screens.
     */
    override val labelLeft: String get() = getString(R.string.tDecline)

    override val labelRight: String get() = getString(R.string.tShow)

    private val onboardingCtrl: OnboardingModule get() = BriaGraph.getOnboardingModule()

    override val logo: Int get() = R.drawable.ic_wizzard_phoneid

    fun storeRequestPermission() {
        // Sets the flag that permissionPresented reads back; nothing in this class clears it.
        settings.set(ESetting.PhoneStateRequestPermission, true)
    }

    fun permissionPresented(): Boolean = settings.getBool(ESetting.PhoneStateRequestPermission)

    /**
     * Reads the onboarding module from BriaGraph and asks it to register the device.
     */
    fun registerOnboardingDevice() {
        onboardingCtrl.registerDevice()
    }

    fun isDebugMode(): Boolean = BriaGraph.getClientConfig().isDebugMode()

    fun activateWizardTweak() {
        settings.set(ESetting.WizardTweak, true)
    }
}
