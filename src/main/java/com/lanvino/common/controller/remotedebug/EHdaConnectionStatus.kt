package com.lanvino.common.controller.remotedebug

/** Where the connection to the remote debug console stands. */
enum class EHdaConnectionStatus {
    DISCONNECTED,
    UNAUTHORIZED,
    ERROR,
    DISCONNECTED_REMOTELY,
    READY_TO_CONNECT_TO_CONSOLE,
    CONNECTED_TO_CONSOLE,
    CONNECTING,
}
