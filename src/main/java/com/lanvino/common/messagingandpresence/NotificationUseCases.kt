/*
 * Each class handles one message-notification action. Its process method reads an id from the
 * intent and calls imData, chatApi, notificationMessages or fileTransfer. The private extensions
 * read the ids, using -1 when an extra is absent, and pull inline reply text from the RemoteInput
 * results. Dismissals only clear notifications. Mark-read and reply actions act on the chat first
 * and then clear its notification.
 */
package com.lanvino.common.messagingandpresence

import android.content.Intent
import androidx.core.app.RemoteInput
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.filetransfer.FileTransfer
import com.lanvino.common.controller.im.storiodb.ImData
import com.lanvino.common.notification.NotificationMessages
import com.lanvino.common.notification.NotificationMessages.Companion.EXTRA_CONVERSATION_ID

/*
 * What the actions of the message notifications do, each on the conversation or chat room whose
 * id the action's intent carries.
 */

private fun Intent.conversationId() = getLongExtra(EXTRA_CONVERSATION_ID, -1)
private fun Intent.roomId() = getLongExtra(EXTRA_CHAT_ROOM_ID, -1)
/**
 * Null when the intent carries no RemoteInput results or has no text under KEY_REPLY_TEXT.
 */
private fun Intent.replyText() = RemoteInput.getResultsFromIntent(this)?.getCharSequence(NotificationMessages.KEY_REPLY_TEXT)?.toString()

/**
 * The same text as the CHAT_ROOM bundle key from which ChatInitializer.parse reads a room id.
 */
const val EXTRA_CHAT_ROOM_ID = "CHAT_ROOM"
const val EXTRA_MESSAGE_ID = "MESSAGE_ID"

class UseCaseOneOnOneConversationNotificationDismissed(private val notifications: NotificationMessages) {
    fun process(intent: Intent) = notifications.cancel(intent.conversationId())
}

class UseCaseMultipleConversationsNotificationDismissed(private val notifications: NotificationMessages) {
    /**
     * The intent is not read; every message notification is cleared.
     */
    fun process(intent: Intent) = notifications.cancelAll()
}

class UseCaseChatRoomNotificationDismissed(private val notifications: NotificationMessages) {
    fun process(intent: Intent) = notifications.cancelRoom(intent.roomId())
}

class UseCaseMarkReadOneOnOneConversationFromNotification(private val imData: ImData, private val notifications: NotificationMessages) {
    fun process(intent: Intent) {
        // Marks the conversation read before its notification is cleared.
        imData.markRead(intent.conversationId())
        notifications.cancel(intent.conversationId())
    }
}

class UseCaseMarkReadChatRoomFromNotification(private val imData: ImData, private val notifications: NotificationMessages) {
    fun process(intent: Intent) {
        imData.markRead(intent.roomId())
        notifications.cancelRoom(intent.roomId())
    }
}

class UseCaseReplyToOneOnOneConversationFromNotification(
    private val imData: ImData, private val chatApi: ChatApi, private val notifications: NotificationMessages
) {
    fun process(intent: Intent) {
        // If the conversation is not found, or the reply text is missing, the action stops with
        // nothing sent, marked read or cleared. The reply text is read only after the conversation
        // is found.
        val conversation = imData.getConversationById(intent.conversationId()) ?: return
        chatApi.sendMessage(conversation, intent.replyText() ?: return)
        imData.markRead(conversation.id)
        notifications.cancel(conversation.id)
    }
}

class UseCaseReplyToChatRoomFromNotification(private val imData: ImData, private val chatApi: ChatApi, private val notifications: NotificationMessages) {
    fun process(intent: Intent) {
        val room = imData.chatRepo.getChatRoom(intent.roomId()) ?: return
        chatApi.sendMessage(room, intent.replyText() ?: return)
        // Clears the room's notification only after the message has been sent.
        notifications.cancelRoom(room.id)
    }
}

class UseCaseReplyToGroupChatFromNotification(private val imData: ImData, private val chatApi: ChatApi, private val notifications: NotificationMessages) {
    /**
     * Builds a new chat room reply use case on each call and passes it the same intent, so group
     * replies take the room path.
     */
    fun process(intent: Intent) = UseCaseReplyToChatRoomFromNotification(imData, chatApi, notifications).process(intent)
}

class UseCaseIncomingFileTransferDeclined(private val imData: ImData, private val fileTransfer: FileTransfer) {
    fun process(intent: Intent) {
        // When no message has the id, nothing is rejected.
        imData.getMessageById(intent.getLongExtra(EXTRA_MESSAGE_ID, -1))?.let { fileTransfer.rejectMessage(it) }
    }
}
