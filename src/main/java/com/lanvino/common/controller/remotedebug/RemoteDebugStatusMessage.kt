package com.lanvino.common.controller.remotedebug

/** A notice about the remote debug connection, sent with each status change. */
class RemoteDebugStatusMessage(val type: EType, val message: String) {
    enum class EType { INFO }
}
