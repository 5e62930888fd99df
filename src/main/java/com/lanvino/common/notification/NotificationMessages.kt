/*
 * Builds and posts one notification per one-on-one conversation or chat room, keyed by
 * NotificationHelper's ids, so a new message replaces the earlier one for the same conversation.
 * The channel is created at construction. post resolves the sender, chooses room or one-on-one
 * ids, extras and actions, wraps each action in a broadcast PendingIntent from intentCreator, then
 * posts and records the id under the Message type. The cancel methods rebuild that id from the
 * conversation or room id.
 */
package com.lanvino.common.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.core.os.bundleOf
import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.messagingandpresence.EXTRA_CHAT_ROOM_ID
import com.lanvino.common.messagingandpresence.EXTRA_MESSAGE_ID
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.notification.NotificationActionDispatcher.Action

/** The picture and the name that a message notification shows for its sender. */
data class AvatarAndDisplayNameForNotifications(val avatar: Bitmap?, val displayName: String)

/**
 * Posts a notification for a message that arrives while its conversation isn't open: the sender's
 * avatar and name, the text, reply and mark-read actions, and a tap that opens the conversation.
 */
class NotificationMessages(
    private val context: Context,
    private val xmppBuddies: XmppBuddies,
    private val findContactByNumber: (number: String?) -> FindContactResult?,
    private val intentCreator: NotificationActionDispatcher.IntentCreator,
    private val notificationManager: NotificationManagerCompat
) {
    init {
        notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
            context.getString(R.string.tNotificationChannelMessagesTitle), NotificationManager.IMPORTANCE_HIGH))
    }

    /**
     * Loads the sender's avatar, so it runs off the main thread. A chat room's notification names the room and gets the room's actions;
     * an offered file's can decline it.
     */
    fun post(conversation: ImConversationData, text: String, offeredFileId: Long? = null) {
        val (avatar, name) = getAvatarAndDisplayNameForNotifications(context, context::getString, xmppBuddies, findContactByNumber, conversation)
        // Only the group-chat type id counts as a room; every other type uses the one-on-one ids
        // and actions.
        val room = conversation.type == ChatType.PCR_GROUPCHAT.typeId
        val id = if (room) NotificationHelper.generateChatRoomNotificationId(conversation.id) else NotificationHelper.generateMessageNotificationId(conversation.id)
        // One bundle holds the id under the room key or the conversation key and is shared by the
        // open, reply, dismiss and mark-read intents.
        val extras = bundleOf((if (room) EXTRA_CHAT_ROOM_ID else EXTRA_CONVERSATION_ID) to conversation.id)
        // A room whose remoteKey names the GroupChat kind gets the group-chat reply; any other
        // room gets the chat-room reply.
        val replyTo = when {
            !room -> Action.ReplyToOneOnOneConversation
            conversation.remoteKey == ChatRoom.Kind.GroupChat.name -> Action.ReplyToGroupChat
            else -> Action.ReplyToChatRoom
        }
        // NEW_TASK lets the activity start from the notification, outside any task of the app.
        val open = Intent(context, ModuleClassFinder.getInstance().mainActivityClass)
            .putExtra("EXTRA_SCREEN", "CONVERSATION").putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request codes id+1 to id+4 keep each action's PendingIntent apart from the others of
        // this notification; for conversation 42 that is open 100042, reply 100043, dismiss
        // 100044, mark read 100045 and decline 100046.
        val reply = NotificationCompat.Action.Builder(0, context.getString(R.string.tReply), broadcast(id + 1, replyTo, extras))
            .addRemoteInput(RemoteInput.Builder(KEY_REPLY_TEXT).setLabel(context.getString(R.string.tReply)).build()).build()
        // Auto-cancel removes the notification when tapped, but its entry in NotificationHelper
        // stays until one of the cancel methods runs.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify_incall)
            .setLargeIcon(avatar)
            .setContentTitle(if (room) conversation.displayName else name)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setDeleteIntent(broadcast(id + 2, if (room) Action.ChatRoomNotificationDismissed else Action.OneOnOneConversationDismissed, extras))
            .addAction(reply)
            .addAction(0, context.getString(R.string.tMarkRead), broadcast(id + 3, if (room) Action.MarkReadChatRoom else Action.MarkReadOneOnOneConversation, extras))
        // The decline intent carries the file's message id instead of the conversation extras.
        offeredFileId?.let { notification.addAction(0, context.getString(R.string.tDecline), broadcast(id + 4, Action.IncomingFileTransferDeclined, bundleOf(EXTRA_MESSAGE_ID to it))) }
        NotificationHelper.postNotification(id, notification.build(), notificationManager)
        // Rooms are recorded under Message as well, so cancelAll clears room notifications too.
        NotificationHelper.addToActiveMap(ENotificationType.Message, id)
    }

    /**
     * The PendingIntent is mutable so that the system can add the typed reply under
     * KEY_REPLY_TEXT.
     */
    private fun broadcast(requestCode: Int, action: Action, extras: android.os.Bundle) =
        PendingIntent.getBroadcast(context, requestCode, intentCreator.createIntentForBroadcastReceiver(action, extras),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * This rebuilds only the one-on-one id; a room's notification needs cancelRoom.
     */
    fun cancel(conversationId: Long) =
        NotificationHelper.cancelNotifications(NotificationHelper.generateMessageNotificationId(conversationId), ENotificationType.Message, notificationManager)

    fun cancelRoom(roomId: Long) =
        NotificationHelper.cancelNotifications(NotificationHelper.generateChatRoomNotificationId(roomId), ENotificationType.Message, notificationManager)

    fun cancelAll() = NotificationHelper.cancelNotifications(ENotificationType.Message, notificationManager)

    companion object {
        const val CHANNEL_ID = "messages_channel_id"
        /** The key that the conversation screen reads its conversation under. */
        const val EXTRA_CONVERSATION_ID = "CONVERSATION_ID"
        const val KEY_REPLY_TEXT = "KEY_REPLY_TEXT"
    }
}
