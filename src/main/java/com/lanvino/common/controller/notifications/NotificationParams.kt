package com.lanvino.common.controller.notifications

class NotificationParams {
    /** The kinds of notification that the app posts. */
    enum class ENotificationType {
        Call, IncomingCall, IncomingCallSilent, IncomingCallWithoutHeadsUp, IncomingCallSilentWithoutHeadsUp, Ongoing, Message
    }
}
