package com.lanvino.common.controller.provisioning.core

enum class EProvisioningState { LoggedOut, LoggedIn }

/** The provisioning login; this build has no provisioning server, so nobody is logged in to one. */
class Provisioning {
    val loginState: EProvisioningState = EProvisioningState.LoggedOut
}
