package com.lanvino.common.controller.accounts.core.registration

/** Registers an account over its channels; each channel is named by a [RegistrationChannelId]. */
abstract class AbstractRegistrationManager {
    class RegistrationChannelId
}
