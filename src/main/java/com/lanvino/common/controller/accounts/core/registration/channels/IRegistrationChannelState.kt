package com.lanvino.common.controller.accounts.core.registration.channels

/** The registration state of one channel of an account. */
interface IRegistrationChannelState
