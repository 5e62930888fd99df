package com.lanvino.voip.ui.main.im

import com.lanvino.common.analytics.FirebaseEventsExecutor
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.filetransfer.dataprovider.InstantMessageDataProvider
import io.reactivex.Observable
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

open class ConvPresenter: AbstractPresenter() {
    
    enum class Events: IPresenterEventTypeEnum {
        GO_UP,
        SELECT_CONVERSATION_IN_LIST,
        CONVERSATION_UPDATED,
        SET_INPUT_TEXT,
        TITLE_UPDATED, GO_TO_CONTACT_EDIT_SCREEN, GO_TO_ADD_XMPP_BUDDY_SCREEN, SHOW_XMPP_NUMBER_CHOOSER, ON_IM_ERROR, SHOW_TOAST, FORWARD_MESSAGES,
        START_CONVERSATION, CHAT_STATE_CHANGED,
        UPDATE_ACTION_BAR,
        CLEAR_SELECTION,
        SEND_TO_CLIPBOARD, SEND_SINGLE_MESSAGE_TO_CLIPBOARD, INVALIDATE_MENU, CLOSE_SEARCH_VIEW, SHOW_MAX_CALLS_REACHED_TOAST
    }

    private var chatRoom: ChatRoom? = null
    private var imConversationData: ImConversationData? = null

    private var lastTimeWhenUserClickResendButton = 0L // used to disable multiple resends
    private var lastResendMessageExternalId: String? = null

    private lateinit var dataProvider: InstantMessageDataProvider
    var mdmAllowsCopying = false
        private set

    lateinit var copySelectedVisibleObservable: Observable<Boolean>
        private set

    lateinit var forwardSelectedVisibleObservable: Observable<Boolean>
        private set

    private lateinit var _canSendMessageFlow: MutableStateFlow<Int>

    lateinit var canSendMessageFlow: StateFlow<Int>
        private set

    fun getTitle(): String = when {
        // A multi-participant SMS thread is titled as a group before the room kind is looked at.
        type == ChatType.SMS && participantList.size > 1 -> {
            getString(R.string.tGroupSms)
        }
        chatRoom?.kind == ChatRoom.Kind.GroupChat || chatRoom?.kind == ChatRoom.Kind.Collab -> {
            getString(R.string.tGroupChat)
        }
        else -> getConversationTitle()
    }

    open fun getPresenceIcon(): Int? = when {
        chatRoom != null -> {
            when(chatRoom!!.kind) {
                ChatRoom.Kind.GroupChat -> {
                    // Only GroupChat rooms show a presence icon, and it reflects whether the room
                    // is ACTIVE.
                    if (chatRoom?.state == ChatRoomState.ACTIVE) R.drawable.icon_group_available
                    else R.drawable.icon_group_disabled
                }
                ChatRoom.Kind.ChatRoom -> null
                ChatRoom.Kind.Collab -> null
            }
        }
        imConversationData != null -> {
            when(imConversationData!!.kind) {
                ImConversationData.Kind.Xmpp, ImConversationData.Kind.Sip -> {
                    // An XMPP or SIP peer with no resolvable buddy falls back to the
                    // unknown-presence icon.
                    getBuddyIfAvailable()?.let { it.presence.status.iconResourceId } ?: R.drawable.new_ic_presence_unknown
                }
                ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi -> R.drawable.new_ic_sms
            }
        }
        else -> null
    }

    open fun getSubtitleText(): String = when(val conversation = conversation) {
        is Conversation.ChatRoom -> {
            val chatRoomConv = (conversation as Conversation.ChatRoom)
            when (chatRoomConv.entity.kind) {
                ChatRoom.Kind.GroupChat -> ""
                ChatRoom.Kind.Collab -> ""
                ChatRoom.Kind.ChatRoom -> chatRoomConv.entity.topic
            }
        }
        is Conversation.OneOnOne -> {
            val one2oneConv = (conversation as Conversation.OneOnOne)
            when(one2oneConv.entity.kind) {
                    ImConversationData.Kind.Xmpp, ImConversationData.Kind.Sip -> {
                        // A missing participant key, buddy or presence note all yield an empty
                        // subtitle.
                        one2oneConv.entity.participants?.let { remoteKey ->
                            buddies.getBuddyByNewKey(remoteKey)?.let { remoteBuddy ->
                                remoteBuddy.presence?.getPresenceNote(context)
                            }
                        } ?: ""
                    }
                ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi -> {
                    // A null IM address becomes an empty string before the user part is extracted.
                    SipAddressUtils.getUser(BuddyKeyUtils.getImAdressFromNewBuddyKey(one2oneConv.entity.remoteKey) ?: "")
                }
            }
        }
        else -> ""
    }

    /**
     * @return true if message has been sent
     */
    fun sendMessage(message: String): Boolean {
        Log.d(TAG, "Sending message...")
        // Blank or whitespace-only input returns false without analytics or sending. Otherwise the
        // trimmed text is what gets sent.
        if (message.trim().isNotEmpty()) {
            // Analytics fire before the target is checked, so they run even when the branch below
            // returns false.
            sendFirebaseAnalytics()
            return when {
                // A chat room wins over a one-on-one conversation when both are set.
                chatRoom != null -> {
                    chatApi.sendMessage(chatRoom!!, message.trim())
                    highlightConversation()
                    true
                }
                imConversationData != null -> {
                    chatApi.sendMessage(imConversationData!!, message.trim())
                    highlightConversation()
                    true
                 }
                else -> false
            }
        } else {
            Log.w(TAG, "Blank message.")
            return false
        }
    }

    private fun sendFirebaseAnalytics() {
        val chatType = when (type) {
            ChatType.SIP -> FirebaseEventsExecutor.ConvTrack.FirebaseAnalyticsChatType.SIP
            ChatType.XMPP -> FirebaseEventsExecutor.ConvTrack.FirebaseAnalyticsChatType.XMPP
            else -> FirebaseEventsExecutor.ConvTrack.FirebaseAnalyticsChatType.OTHER
        }
        val track = FirebaseEventsExecutor.ConvTrack.ConvTrackItem()
        track.chatType = chatType

        // When the room lookup returns null, the track is still reported, with only chatType set.
        if (chatRoom != null) {
            val room: ChatRoom? = imData.chatRepo.getChatRoom(chatRoom!!.id)
            if (room != null) {
                // Visibility is recorded only for non-collab rooms. Collab tracks carry no
                // visibility.
                if (isCollabChat()) {
                    track.messageType = FirebaseEventsExecutor.ConvTrack.MessageType.COLLAB
                } else {
                    track.messageType = FirebaseEventsExecutor.ConvTrack.MessageType.CHATROOM
                    // MUC type
                    track.messageVisibility =
                        if (room.open) FirebaseEventsExecutor.ConvTrack.MessageVisibility.PUBLIC
                        else FirebaseEventsExecutor.ConvTrack.MessageVisibility.PRIVATE
                }
            }
            FirebaseEventsExecutor.ConvTrack.reportConvTrack(track)
        }

        // Each non-null target reports its own track, and the track object is shared and mutated
        // between the two.
        if (imConversationData != null) {
            val conv = imData.getConversationById(imConversationData!!.id)
            if (conv != null) {
                track.messageType = FirebaseEventsExecutor.ConvTrack.MessageType.ONE_TO_ONE
            }
            FirebaseEventsExecutor.ConvTrack.reportConvTrack(track)
        }
    }

    fun resendMessage(messageItem: MessageListItemData?) {
        if (messageItem == null) {
            Log.e(TAG, "resendMessage: item is NULL!")
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessageNotFound))
            return
        }
        else {
            val now = Calendar.getInstance().timeInMillis
            val deltaMillis = now - lastTimeWhenUserClickResendButton
            // A repeat tap on the same message within 2000 ms is ignored. The stored time starts
            // at 0, so the first tap always passes. For example, taps at 10000 and 11500 make the
            // second a no-op, while a tap at 12100 (delta 2100) resends. A different externalId is
            // never blocked.
            if (messageItem.externalId == lastResendMessageExternalId && deltaMillis < 2000) {
                Log.d(TAG, "resendMessage: disabling multiple clicks")
                return
            }

            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSending))

            // The time and id are recorded before the send is attempted, so even a tap that ends
            // up sending nothing starts a new 2000 ms window.
            lastTimeWhenUserClickResendButton = now
            lastResendMessageExternalId = messageItem.externalId

            Log.d(TAG, "resendMessage: " + ImpsUtils.privateStringToLogFormat(messageItem.rawText) + " with status: " + messageItem.status)

            // A stored message is resent only while its status is in OUTGOING_ERROR_STATE_LIST. If
            // no stored message matches the externalId, the text is sent anyway.
            imData.getMessageByExternalId(messageItem.externalId)?.let { storedMessage ->
                if (ImStatusData.OUTGOING_ERROR_STATE_LIST.contains(storedMessage.status)) {
                    // normal flow if case
                    when {
                        chatRoom != null -> {
                            // Passing the existing externalId ties the resend to the same message
                            // rather than creating a new one.
                            chatApi.sendMessage(chatRoom!!, messageItem.rawText, messageItem.externalId)
                        }
                        imConversationData != null -> {
                            chatApi.sendMessage(imConversationData!!, messageItem.rawText, messageItem.externalId)
                        }
                    }
                } else {
                    Log.w(TAG, "resendMessage: sending message with incorrect status ${messageItem.status}")
                }
            } ?: run {
                // normal flow if case
                when {
                    chatRoom != null -> {
                        chatApi.sendMessage(chatRoom!!, messageItem.rawText, messageItem.externalId)
                    }
                    imConversationData != null -> {
                        chatApi.sendMessage(imConversationData!!, messageItem.rawText, messageItem.externalId)
                    }
                }
            }
        }
    }

    fun resendAllMessages() {
        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSending))
        // The toast is fired on the calling thread, while the error-status lookup and the sends
        // run on imExecutorService. A chat room takes precedence, so a one-on-one conversation is
        // only used when chatRoom is null.
        imExecutorService.execute {
            if (chatRoom != null) {
                imData.chatRepo.getTextMessagesForChatRoomWithErrorStatus(chatRoom!!.id).forEach {
                    Log.d(TAG, "resendAllMessages: externalId: [${it.externalId}] status: [${it.status}]")
                    chatApi.sendMessage(getChatRoom()!!, it.text, it.externalId)
                }
            }
            else if (imConversationData != null) {
                imData.getAllTextMessagesForConversationWithErrorStatus(imConversationData!!.id).forEach {
                    Log.d(TAG, "resendAllMessages: externalId: [${it.externalId}] status: [${it.status}]")
                    chatApi.sendMessage(getImConversationData()!!, it.message, it.externalId)
                }
            }
        }
    }

    private fun copySelectedVisible(state: Int): Boolean {
        val hasText = dataProvider.selectedMessagesAsString.text.isNotBlank()
        // Copying needs both non-blank selected text and mdmAllowsCopying.
        return hasText && mdmAllowsCopying
    }

    private fun forwardSelected(state: Int): Boolean {
        val selectedMessages = dataProvider.selectedMessagesAsString.text.isNotBlank()
        val selectedFiles = dataProvider.selectedFileTransferMessages.any {
            it.isTransferValidForForwarding()
        }

        val selectedMsgListItems = dataProvider.selectedUIMessages.filterIsInstance(MessageListItemData.CpFileShareMessage::class.java).any {
            it.canBeForwarded
        }

        val selectedMsgListFiles = dataProvider.selectedUIMessages.filterIsInstance(MessageListItemData.CpFileShareThumbnail::class.java).any()
        // Forwarding is offered if any one selection kind qualifies: text, a forwardable transfer,
        // a forwardable file share, or any thumbnail.
        return selectedMessages || selectedFiles || selectedMsgListItems || selectedMsgListFiles
    }

    private fun highlightConversation() {
        Log.d(TAG, "highlightConversation")
        // The current conversation is re-selected in the list after a send.
        val convScreen = ConvScreen.SelectConversation(conversation)
        firePresenterEvent(Events.SELECT_CONVERSATION_IN_LIST, convScreen)
    }

    private fun deselectConversation() {
        Log.d(TAG, "deselectConversation")
        // A null conversation clears the list selection.
        val convScreen = ConvScreen.SelectConversation(null)
        firePresenterEvent(Events.SELECT_CONVERSATION_IN_LIST, convScreen)
    }

    // 0 means that a message can be sent
    val canSendMessage: Boolean
        get() = _canSendMessageFlow.value == 0
}
