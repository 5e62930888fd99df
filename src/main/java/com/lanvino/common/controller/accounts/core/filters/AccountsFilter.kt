/*
 * Predicates over accounts, for IAccounts.getAccounts or Accounts.getAccount. Each one combines
 * the account type, the push flag, the enabled flag and the registration state.
 */
package com.lanvino.common.controller.accounts.core.filters

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

/** Picks accounts by their type and registration. */
fun interface AccountsFilter {
    fun pass(account: Account): Boolean

    companion object {
        /**
         * Parses the PushEnabled account setting as a boolean.
         */
        private fun Account.isPush() = getBool(EAccountSetting.PushEnabled)

        /** SIP accounts registered without push. */
        @JvmField
        val ACTIVE_SIP = AccountsFilter { it.type == EAccountType.Sip && !it.isPush() && it.state == ERegistrationState.Registered }

        /**
         * XMPP accounts in the Registered state; the push flag is not checked.
         */
        @JvmField
        val ACTIVE_XMPP = AccountsFilter { it.type == EAccountType.Xmpp && it.state == ERegistrationState.Registered }

        /** SIP accounts registered for push. */
        @JvmField
        val SIP_ACTIVE_PUSH = AccountsFilter { it.type == EAccountType.Sip && it.isPush() && it.state == ERegistrationState.Registered }

        /**
         * SIP push accounts whose registration failed.
         */
        @JvmField
        val SIP_FAILED_PUSH =
            AccountsFilter { it.type == EAccountType.Sip && it.isPush() && it.state == ERegistrationState.RegistrationFailed }

        @JvmField
        val XMPP = AccountsFilter { it.type == EAccountType.Xmpp }

        /**
         * Matches user@domain and type whether or not the account is enabled; USER_AT_DOMAIN below
         * also requires it to be enabled.
         */
        fun ALL_USER_AT_DOMAIN(userAtDomain: String, type: EAccountType) =
            AccountsFilter { it.identifier == userAtDomain && it.type == type }

        fun USER_AT_DOMAIN(userAtDomain: String, type: EAccountType) =
            AccountsFilter { it.isActive && it.identifier == userAtDomain && it.type == type }

        /**
         * Enabled accounts of type SmsApi, or SIP accounts with IsSMS set; registration state is
         * not checked.
         */
        @JvmField
        val ACTIVE_SMS = AccountsFilter { it.isActive && (it.type == EAccountType.SmsApi || it.type == EAccountType.Sip && it.getBool(EAccountSetting.IsSMS)) }
    }
}
