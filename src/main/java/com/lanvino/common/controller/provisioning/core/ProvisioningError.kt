package com.lanvino.common.controller.provisioning.core

/** Why a provisioning login failed. */
class ProvisioningError
