package com.lanvino.common.controller.accounts.core

/** The accounts that one change added, removed and updated. */
class AccountsChangeInfo(
    val addedAccounts: List<Account> = emptyList(),
    val removedAccounts: List<Account> = emptyList(),
    val updatedAccounts: List<Account> = emptyList()
)

fun interface IAccountsChangeObserver {
    fun onAccountsChanged(changes: AccountsChangeInfo)
}
