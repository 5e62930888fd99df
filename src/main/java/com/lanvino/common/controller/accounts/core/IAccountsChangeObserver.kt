package com.lanvino.common.controller.accounts.core

/** Told when an account's settings change; [changes] names the accounts. */
fun interface IAccountsChangeObserver {
    fun onAccountsChanged(changes: List<Account>)
}
