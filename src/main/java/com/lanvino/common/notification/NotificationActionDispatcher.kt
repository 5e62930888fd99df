/*
 * Routes taps and dismissals on app notifications to the use case that handles each one.
 * IntentCreator builds a broadcast Intent whose action is an Action's stringId plus the caller's
 * extras, aimed at the receiver class the module finder names. When that Intent comes back,
 * dispatchNotificationAction maps the action string back to an Action, logs it to analytics and
 * hands the whole Intent to one use case. Use cases come through provider lambdas, so each
 * provider is called only in the branch that needs it.
 */
package com.lanvino.common.notification

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.lanvino.common.analytics.FirebaseEventsExecutor
import com.lanvino.common.fileupload.UseCaseFileDownloadCanceled
import com.lanvino.common.fileupload.UseCaseFileUploadCanceled
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.messagingandpresence.UseCaseChatRoomNotificationDismissed
import com.lanvino.common.messagingandpresence.UseCaseIncomingFileTransferDeclined
import com.lanvino.common.messagingandpresence.UseCaseMarkReadChatRoomFromNotification
import com.lanvino.common.messagingandpresence.UseCaseMarkReadOneOnOneConversationFromNotification
import com.lanvino.common.messagingandpresence.UseCaseMultipleConversationsNotificationDismissed
import com.lanvino.common.messagingandpresence.UseCaseOneOnOneConversationNotificationDismissed
import com.lanvino.common.messagingandpresence.UseCaseReplyToChatRoomFromNotification
import com.lanvino.common.messagingandpresence.UseCaseReplyToGroupChatFromNotification
import com.lanvino.common.messagingandpresence.UseCaseReplyToOneOnOneConversationFromNotification
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.notification.NotificationActionDispatcher.Action.*
import com.lanvino.common.pushtotalk.UseCasePttNotificationDismissed
import com.lanvino.common.util.Log

/**
 * Each parameter is a provider rather than an instance; dispatchNotificationAction calls exactly
 * one of them per recognised intent, right before calling process on the result.
 */
class NotificationActionDispatcher(
    private val useCaseChatRoomNotificationDismissed: () -> UseCaseChatRoomNotificationDismissed,
    private val useCaseOneOnOneConversationNotificationDismissed: () -> UseCaseOneOnOneConversationNotificationDismissed,
    private val useCaseMultipleConversationsNotificationDismissed: () -> UseCaseMultipleConversationsNotificationDismissed,
    private val useCaseMarkReadChatRoomFromNotification: () -> UseCaseMarkReadChatRoomFromNotification,
    private val useCaseMarkReadOneOnOneConversationFromNotification: () -> UseCaseMarkReadOneOnOneConversationFromNotification,
    private val useCaseReplyToChatRoomFromNotification: () -> UseCaseReplyToChatRoomFromNotification,
    private val useCaseReplyToGroupChatFromNotification: () -> UseCaseReplyToGroupChatFromNotification,
    private val useCaseReplyToOneOnOneConversationFromNotification: () -> UseCaseReplyToOneOnOneConversationFromNotification,
    private val useCaseIncomingFileTransferDeclined: () -> UseCaseIncomingFileTransferDeclined,
    private val useCaseFileUploadCanceled: () -> UseCaseFileUploadCanceled,
    private val useCaseFileDownloadCanceled: () -> UseCaseFileDownloadCanceled,
    private val useCasePttNotificationDismissed : () -> UseCasePttNotificationDismissed
){

    /**
     * Maps each notification action to the string stored in Intent.action. The stringId, not the
     * constant name, is what gets matched, so changing a stringId sends intents already attached
     * to posted notifications into the unknown-kind path.
     */
    enum class Action(val stringId : String){
        ChatRoomNotificationDismissed("ChatRoomNotificationDismissed"),
        MarkReadChatRoom("MarkReadChatRoom"),
        MarkReadOneOnOneConversation("MarkReadOneOnOneConversation"),
        OneOnOneConversationDismissed("OneOnOneConversationDismissed"),
        MultipleConversationsDismissed("MultipleConversationsDismissed"),
        ReplyToChatRoom("ReplyToChatRoom"),
        ReplyToGroupChat("ReplyToGroupChat"),
        ReplyToOneOnOneConversation("ReplyToOneOnOneConversation"),
        FileUploadCanceled("FileUploadCanceled"),
        FileDownloadCanceled("FileDownloadCanceled"),
        IncomingFileTransferDeclined("IncomingFileTransferDeclined"),
        PttCallDismissed("PttCallDismissed")
    }


    /**
     * Dispatches notification actions according to string ids stored in [intent] action field.
     * - For the list of available string ids see [Action]
     */
    fun dispatchNotificationAction(intent : Intent) {
        val action = intent.action
        if(action.isNullOrEmpty()) {
            Log.bug(TAG, "Action is empty.")
            return
        }

        // Linear search over all constants comparing stringId. For example the action
        // "ReplyToGroupChat" yields ReplyToGroupChat, while any string that no constant carries
        // yields null, and the intent is dropped after a bug log.
        val kind = Action.values().find{ it.stringId == action }
        if(kind == null) {
            Log.bug(TAG, "Unknown kind: $action.")
            return
        }

        Log.d(TAG, "Incoming $kind")
        // Only actions that matched a known Action reach analytics, and it is the raw action
        // string that gets logged.
        FirebaseEventsExecutor.UiInteraction.Notifications.log(action)
        ensure {
            // Every branch passes the unmodified Intent, so each use case reads its own extras,
            // the ones that were supplied to IntentCreator. A new Action constant needs its own
            // branch here.
            when (kind) {
                ChatRoomNotificationDismissed -> useCaseChatRoomNotificationDismissed().process(intent)
                OneOnOneConversationDismissed -> useCaseOneOnOneConversationNotificationDismissed().process(intent)
                MultipleConversationsDismissed -> useCaseMultipleConversationsNotificationDismissed().process(intent)
                MarkReadChatRoom -> useCaseMarkReadChatRoomFromNotification().process(intent)
                MarkReadOneOnOneConversation -> useCaseMarkReadOneOnOneConversationFromNotification().process(intent)
                ReplyToChatRoom -> useCaseReplyToChatRoomFromNotification().process(intent)
                ReplyToGroupChat -> useCaseReplyToGroupChatFromNotification().process(intent)
                ReplyToOneOnOneConversation -> useCaseReplyToOneOnOneConversationFromNotification().process(intent)
                IncomingFileTransferDeclined -> useCaseIncomingFileTransferDeclined().process(intent)
                FileUploadCanceled -> useCaseFileUploadCanceled().process(intent)
                FileDownloadCanceled -> useCaseFileDownloadCanceled().process(intent)
                PttCallDismissed-> useCasePttNotificationDismissed().process(intent)
            }
        }
    }


    /**
     * Factory class for Intents for BroadcastReceiver instances handling actions from notifications.
     */
    class IntentCreator(private val context: Context, private val moduleClassFinder : ModuleClassFinder) {
        /**
         * The action set here is exactly the string that dispatchNotificationAction later looks
         * up, and the extras are added with putExtras so they reach the use case unchanged.
         */
        fun createIntentForBroadcastReceiver(action: Action, extras: Bundle): Intent {
            return Intent(context, moduleClassFinder.notificationActionReceiverClass).apply {
                this.action = action.stringId
                this.putExtras(extras)
            }
        }
    }


    companion object {
        private const val TAG = "DispatchNotificationAction"
    }
}
