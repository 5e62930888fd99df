/*
 * Receives account registration changes: onStateChanged for each new state, then
 * onChannelStateChanged with the channel's state.
 */
package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

interface IAccountsStateObserver {
    fun onStateChanged(account: Account, state: ERegistrationState)

    /**
     * Empty by default, so an implementer needs only onStateChanged.
     */
    fun onChannelStateChanged(
        account: Account,
        channel: AbstractRegistrationManager.RegistrationChannelId,
        state: IRegistrationChannelState
    ) {
    }
}
