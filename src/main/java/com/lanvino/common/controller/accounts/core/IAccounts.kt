package com.lanvino.common.controller.accounts.core

/** The app's accounts. */
interface IAccounts {
    /** The first enabled account of the list, or null when there is none. */
    fun getPrimaryAccount(): Account?

    fun getAccounts(): List<Account>

    fun getAccount(id: String?): Account?

    fun updateAccount(account: Account, transaction: AccountData.Transaction)

    fun attachStateObserver(observer: IAccountsStateObserver)

    fun detachStateObserver(observer: IAccountsStateObserver)
}
