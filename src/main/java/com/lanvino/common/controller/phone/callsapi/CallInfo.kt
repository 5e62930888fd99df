package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.accounts.core.Account

/** One call of the phone, as the app shows it. */
class CallInfo(val callId: Int, val account: Account?, val remoteUri: String, var remoteDisplayName: String, val isIncoming: Boolean) {
    enum class ECallState { OUTGOING, INCOMING, ACTIVE }

    var state: ECallState = if (isIncoming) ECallState.INCOMING else ECallState.OUTGOING
    var isConference = false
    var isLocalHold = false
    var isRemoteHold = false
    val isIncomingVideoCall = false
    val isAutoAnswer = false

    /** The number to look the remote party up by: the remote address without "sip:" and domain. */
    val searchData: String
        get() = remoteUri.removePrefix("sip:").substringBefore('@')
    /** When the call started, in milliseconds since 1970. */
    val startTime = System.currentTimeMillis()
}
