package com.lanvino.common.controller.accounts.core.filters

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

/** Picks accounts: by address and type (enabled or all), or the enabled SIP or SMS ones. */
fun interface AccountsFilter {
    fun accept(account: Account): Boolean

    companion object {
        fun ALL_USER_AT_DOMAIN(userAtDomain: String, type: EAccountType) =
            AccountsFilter { it.identifier == userAtDomain && it.type == type }

        fun USER_AT_DOMAIN(userAtDomain: String, type: EAccountType) =
            AccountsFilter { it.isActive && it.identifier == userAtDomain && it.type == type }

        val ACTIVE_SIP = AccountsFilter { it.isActive && it.type == EAccountType.Sip }

        val ACTIVE_SMS = AccountsFilter { it.isActive && (it.type == EAccountType.SmsApi || it.type == EAccountType.Sip && it.getBool(EAccountSetting.IsSMS)) }
    }
}
