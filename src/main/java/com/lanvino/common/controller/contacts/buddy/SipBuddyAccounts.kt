package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

/** The SIP accounts that SIP buddies are reached through: the one registered on a buddy's server. */
class SipBuddyAccounts(private val accounts: Accounts) {
    class Found(val account: Account?) {
        val hasValue: Boolean get() = account != null
    }

    fun findRegisteredAccountForServer(server: String) = Found(accounts.getAccounts().firstOrNull {
        it.type == EAccountType.Sip && it.state == ERegistrationState.Registered && it.getStr(EAccountSetting.Domain) == server
    })
}
