package com.lanvino.common.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanvino.common.modules.BriaGraph

/** Receives the notifications' actions and hands each to the dispatcher. */
class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        BriaGraph.notificationActionDispatcher.dispatchNotificationAction(intent)
    }
}
