/*
 * Hands out notification ids by adding a fixed base per kind to a call, conversation or room id,
 * and posts and cancels through NotificationManagerCompat. Posted ids are recorded per
 * notification type in a concurrent map, which lets every id of a type be cancelled at once.
 * addToActiveMap has to follow a post for the bulk cancel to reach that notification.
 */
package com.lanvino.common.notification

import android.app.Notification
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** The ids of the app's notifications, and the ones of each type that are posted. */
object NotificationHelper {
    private const val ACTIVE_CALL_BASE = 1000
    private const val INCOMING_CALL_BASE = 2000
    private const val BRIA_API_BASE = 3000
    /**
     * A message id is this base plus the low 32 bits of the conversation id, so conversation 42
     * gives 100042.
     */
    private const val MESSAGE_BASE = 100000
    private const val CHAT_ROOM_BASE = 200000

    private val active = ConcurrentHashMap<ENotificationType, MutableSet<Int>>()
    /**
     * Counts security requests; each takes a block of four ids, so request 0 gets 3000 and request
     * 1 gets 3004.
     */
    private val briaApiRequests = AtomicInteger()

    /** A new id for each request; the three ids after it are left for its intents. */
    @JvmStatic
    fun getBriaApiSecurityNotificationId(): Int = BRIA_API_BASE + 4 * briaApiRequests.getAndIncrement()

    @JvmStatic
    fun generateActiveCallNotificationId(callId: Int): Int = ACTIVE_CALL_BASE + callId

    @JvmStatic
    fun generateIncomingCallNotificationId(callId: Int): Int = INCOMING_CALL_BASE + callId

    @JvmStatic
    fun generateMessageNotificationId(conversationId: Long): Int = MESSAGE_BASE + conversationId.toInt()

    @JvmStatic
    fun generateChatRoomNotificationId(roomId: Long): Int = CHAT_ROOM_BASE + roomId.toInt()

    @JvmStatic
    fun postNotification(id: Int, notification: Notification, notificationManager: NotificationManagerCompat) {
        notificationManager.notify(id, notification)
    }

    @JvmStatic
    fun addToActiveMap(type: ENotificationType, id: Int) {
        // Each type's set is a concurrent key set, so ids can be added and removed from different
        // threads.
        active.getOrPut(type) { ConcurrentHashMap.newKeySet() }.add(id)
    }

    @JvmStatic
    fun cancelNotifications(id: Int, type: ENotificationType, notificationManager: NotificationManagerCompat) {
        notificationManager.cancel(id)
        active[type]?.remove(id)
    }

    @JvmStatic
    fun cancelNotifications(type: ENotificationType, notificationManager: NotificationManagerCompat) {
        // The set is copied first because each single cancel removes from it while it is being
        // walked.
        active[type]?.toList()?.forEach { cancelNotifications(it, type, notificationManager) }
    }
}
