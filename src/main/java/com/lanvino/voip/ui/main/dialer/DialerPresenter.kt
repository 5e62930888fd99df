package com.lanvino.voip.ui.main.dialer

import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.emergency.handleEmergencyButton
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R

/** The dial pad: dials the typed number, or has the call mode chosen first where the settings choose Genband. */
open class DialerPresenter : AbstractPresenter() {
    enum class EVMStatus { None, VoiceMail }

    enum class Events : IPresenterEventTypeEnum { REFRESH_NUMBER_TO_DIAL, CHOOSE_CALL_MODE, SHOW_ERROR }

    /** True while a call is connected, so that the keys go to it as DTMF. */
    val isDtmfMode: Boolean
        get() = BriaGraph.phoneCtrl.activeCall?.state == CallInfo.ECallState.ACTIVE

    open val lastCalled: String
        get() = BriaGraph.phoneCtrl.lastCalledNumber

    /** VoiceMail when the primary account has a voicemail number to call. */
    open fun getVMStatus(): EVMStatus {
        val account = BriaGraph.accounts.getPrimaryAccount() ?: return EVMStatus.None
        return if (account.getStr(EAccountSetting.VoiceMailNumber).isEmpty()) EVMStatus.None else EVMStatus.VoiceMail
    }

    open fun dial(numberToDial: String) {
        if (numberToDial.isEmpty()) return
        val phoneCtrl = BriaGraph.phoneCtrl
        if (BriaGraph.getSettings().getBool(ESetting.FeatureGenband)) {
            firePresenterEvent(Events.CHOOSE_CALL_MODE, numberToDial)
        } else if (!phoneCtrl.call(numberToDial, null, "", "dialpad")) {
            firePresenterEvent(Events.SHOW_ERROR, phoneCtrl.lastError?.description ?: getString(R.string.tUnknownError))
        }
    }

    fun sendDtmf(digits: String) {
        BriaGraph.phoneCtrl.activeCall?.let { BriaGraph.phoneCtrl.sendDtmf(it.callId, digits) }
    }

    /** The emergency button: it acts only where the settings enable it. */
    fun emergency() {
        handleEmergencyButton(context, ::getString, BriaGraph.getSettings(), BriaGraph.ownPresenceManager, BriaGraph.phoneCtrl)
    }

    fun callVoiceMail() {
        val account = BriaGraph.accounts.getPrimaryAccount() ?: return
        BriaGraph.phoneCtrl.callVoiceMail(account)?.let { firePresenterEvent(Events.SHOW_ERROR, it) }
    }
}
