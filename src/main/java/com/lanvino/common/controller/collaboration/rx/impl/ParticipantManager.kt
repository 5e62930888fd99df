package com.lanvino.common.controller.collaboration.rx.impl

/** The participants of the live conference; this client joins conferences as a participant. */
object ParticipantManager {
    fun isCurrentUserModerator(): Boolean = false
}
