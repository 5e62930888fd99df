package com.lanvino.common.controller.accounts.core.registration.channels

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState

/** The state of one registration channel: the state its registration reached. */
data class RegistrationChannelState(val state: ERegistrationState) : IRegistrationChannelState
