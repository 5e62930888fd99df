package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.modules.BriaGraph

/** The user moderates the user's own conference while its call lasts; in another owner's conference the user is a participant. */
object ParticipantManager {
    @Volatile
    private var ownConference: CallInfo? = null

    fun isCurrentUserModerator(): Boolean = ownConference?.let { it in BriaGraph.phoneCtrl.callList } == true

    /** [call] joined the conference that [owner] owns on the collaboration server; [user] is the user's name there. */
    fun joined(call: CallInfo, owner: String, user: String) {
        if (owner == user) ownConference = call
    }
}
