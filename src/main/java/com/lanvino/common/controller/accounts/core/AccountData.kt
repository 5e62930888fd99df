package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.settings.EAccountSetting

/** The stored settings of one account; changes are made in a [Transaction] and applied by IAccounts.updateAccount. */
class AccountData(internal val values: MutableMap<EAccountSetting, String>) {
    class Transaction internal constructor(internal val changes: MutableMap<EAccountSetting, String> = HashMap()) {
        fun set(setting: EAccountSetting, value: String) {
            changes[setting] = value
        }
    }

    val transaction: Transaction
        get() = Transaction()

    fun get(setting: EAccountSetting): String = values[setting] ?: setting.defaultValue
}
