package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

/** One account of the app: its settings and its registration state. */
class Account internal constructor(val id: String, private val data: AccountData) {
    var state: ERegistrationState = ERegistrationState.Unregistered
        internal set

    val type: EAccountType
        get() = EAccountType.valueOf(getStr(EAccountSetting.AccountType))

    /** The account's address, user@domain. */
    val identifier: String
        get() = getStr(EAccountSetting.UserName) + "@" + getStr(EAccountSetting.Domain)

    /** Whether the account reaches its server through the Stretto tunnel. */
    val isStrettoTunnelAccountEnabled: Boolean
        get() = getBool(EAccountSetting.StrettoTunnelEnabled)
    val isActive: Boolean
        get() = getBool(EAccountSetting.Enabled)

    /** The SDK's account behind an XMPP account. */
    val sdkXmppAccount: com.counterpath.sdk.SipAccount?
        get() = if (type == EAccountType.Xmpp) com.lanvino.common.modules.BriaGraph.accounts.getSipAccount(this) else null

    fun getData(): AccountData = data

    fun getStr(setting: EAccountSetting): String = data.get(setting)

    fun getBool(setting: EAccountSetting): Boolean = getStr(setting).toBoolean()

    fun getInt(setting: EAccountSetting): Int = getStr(setting).toIntOrNull() ?: 0
}
