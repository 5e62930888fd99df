package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState

interface IAccountsStateObserver {
    fun onStateChanged(account: Account, state: ERegistrationState)
}
