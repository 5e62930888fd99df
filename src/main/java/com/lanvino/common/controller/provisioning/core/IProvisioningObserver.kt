/*
 * Told by Provisioning of each login state change, on the caller's thread.
 */
package com.lanvino.common.controller.provisioning.core

interface IProvisioningObserver {
    fun onProvisioningStateChanged()
    fun onProvisioningError(error: ProvisioningError)
}
