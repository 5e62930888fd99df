/*
 * Adapts the base dialer presenter to Genband accounts. The voicemail status depends on the
 * primary account's call mode for the current network. Numbers dialled here are remembered in the
 * phone controller and preferred as the last called number. A method lets the screen forward a
 * number to dial as a presenter event.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.util.genband.ssd.GenbandCallMode
import com.lanvino.voip.ui.main.dialer.DialerPresenter

class GenbandDialerPresenter : DialerPresenter() {
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl
    private var mNetworkStateReceiver: NetworkStateReceiver? = null

    /**
     * mNetworkStateReceiver is set only here, and getVMStatus dereferences it with !!, so
     * getVMStatus must not run before onCreate.
     */
    override fun onCreate() {
        super.onCreate()
        mNetworkStateReceiver = BriaGraph.networkStateReceiver
    }

    /**
     * On WIFI the account's wifi calling mode setting is read, and on any other network its mobile
     * data setting. If that mode is MOBILE_DATA_CLIENT_MODE_NONE, the status is VoiceMail. With no
     * primary account, or with any other mode, the base status is used.
     */
    override fun getVMStatus(): EVMStatus {
        val primaryAccount = accounts.getPrimaryAccount()
        if (primaryAccount != null) {
            val settingKind: EAccountSetting =
                if (mNetworkStateReceiver!!.activeNetworkEvent.networkType === NetworkStateReceiver.ENetworkType.WIFI) EAccountSetting.GenbandAccWifiCallingMode else EAccountSetting.GenbandMobileDataCallingMode
            val callMode: GenbandCallMode = GenbandCallMode.fromIntValue(primaryAccount.getInt(settingKind))
            if (callMode == GenbandCallMode.MOBILE_DATA_CLIENT_MODE_NONE) return EVMStatus.VoiceMail
        }
        return super.getVMStatus()
    }

    /**
     * An empty number is still passed to the base dial, but it never overwrites the saved number.
     */
    override fun dial(numberToDial: String) {
        super.dial(numberToDial)
        if (!TextUtils.isEmpty(numberToDial)) {
            phoneCtrl.savedDialerNumber = numberToDial
        }
    }

    /**
     * A saved non-empty number takes precedence. For example, after dial("555") this returns "555"
     * whatever the base class would give.
     */
    override val lastCalled: String
        get() = if (!TextUtils.isEmpty(phoneCtrl.savedDialerNumber)) {
            phoneCtrl.savedDialerNumber
        } else {
            super.lastCalled
        }

    /**
     * Listeners of the REFRESH_NUMBER_TO_DIAL event receive the number as the event payload.
     */
    fun fireToRefreshNumberToDial(number: String) {
        firePresenterEvent(DialerPresenter.Events.REFRESH_NUMBER_TO_DIAL, number)
    }
}
