package com.lanvino.common.controller.collaboration.rx.impl

/** The user's part in the conference last joined: its moderator when it is the user's own, else a participant. */
object ParticipantManager {
    @Volatile
    private var moderator = false

    fun isCurrentUserModerator(): Boolean = moderator

    /** The conference joined is owned by [owner] on the collaboration server; [user] is the user's owner name there. */
    fun joined(owner: String, user: String) {
        moderator = owner == user
    }
}
