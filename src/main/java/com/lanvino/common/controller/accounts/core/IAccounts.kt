package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter

/** The app's accounts. */
interface IAccounts {
    /** The first enabled account of the list, or null when there is none. */
    fun getPrimaryAccount(): Account?

    fun getAccounts(): List<Account>

    fun getAccounts(filter: AccountsFilter): List<Account> = getAccounts().filter { filter.pass(it) }

    fun getAccount(id: String?): Account?

    fun updateAccount(account: Account, transaction: AccountData.Transaction)

    fun attachStateObserver(observer: IAccountsStateObserver)

    fun detachStateObserver(observer: IAccountsStateObserver)

    fun attachChangeObserver(observer: IAccountsChangeObserver)

    fun detachChangeObserver(observer: IAccountsChangeObserver)
}
