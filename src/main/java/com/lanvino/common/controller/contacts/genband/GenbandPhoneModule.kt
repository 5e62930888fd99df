package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting

/** The Genband account's phone features. */
class GenbandPhoneModule(private val phoneCtrl: PhoneController) {
    /** Takes over the account's call from its other device with the call grabber code. */
    fun callGrabber(account: Account?) {
        phoneCtrl.callFeature(account, EAccountSetting.GenbandCallGrabberCode, R.string.tUnknownError)
    }
}
