/*
 * Told of each remote debug connection status, on the main thread.
 */
package com.lanvino.common.controller.remotedebug

interface IRemoteDebugCtrlObserver {
    fun onStatusChanged(remoteDebugStatusMessage: RemoteDebugStatusMessage, status: EHdaConnectionStatus)
}
