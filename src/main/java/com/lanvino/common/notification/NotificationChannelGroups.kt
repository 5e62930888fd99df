package com.lanvino.common.notification

import android.app.NotificationChannelGroup
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.R

/** The groups that the app's notification channels belong to, created with this. */
class NotificationChannelGroups(notificationManager: NotificationManagerCompat, getString: (resId: Int) -> String) {
    class Group(val groupId: String)

    val incomingCalls = Group("incoming_calls_group_id")

    init {
        notificationManager.createNotificationChannelGroup(
            NotificationChannelGroup(incomingCalls.groupId, getString(R.string.tNotificationChannelIncomingCallsTitle)))
    }
}
