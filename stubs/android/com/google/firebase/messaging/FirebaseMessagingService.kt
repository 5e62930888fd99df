// Stand-in for Firebase Cloud Messaging's service, which is not served by the registry and needs Google's
// push servers: the service class that the app's push service extends. A run or test hands it a push
// with onMessageReceived and a token with onNewToken, as the push servers would.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
