package com.lanvino.common.controller.presence

/** The user's own presence: a status and a note. */
data class OwnPresence(val status: EPresenceStatus, val note: String) {
    val isStatusOffline: Boolean
        get() = status == EPresenceStatus.Offline
}
