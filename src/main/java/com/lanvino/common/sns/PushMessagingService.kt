package com.lanvino.common.sns

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph

/** Takes the app's push token and hands the notification service's pushes to SnsHttpApi. */
class PushMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        BriaGraph.getSettings().set(ESetting.GcmRegistrationId, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (SnsHttpApi.isContentAvailable(message.data.toMutableMap())) BriaGraph.snsHttpApi?.handlePushMessage(message.data)
    }
}
