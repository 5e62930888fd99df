package com.lanvino.voip.ui.main.im

import android.os.Bundle
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingImage
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.datatypes.MessageListItemData.CpFileShareMessage
import com.lanvino.common.uireusable.datatypes.MessageListItemData.CpFileShareThumbnail
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.filetransfer.dataprovider.InstantMessageDataProvider
import io.reactivex.disposables.Disposable

open class ConvPresenter : AbstractPresenter() {

    private val dataProvider: InstantMessageDataProvider

    enum class Events : IPresenterEventTypeEnum {

        GO_UP,
        SELECT_CONVERSATION_IN_LIST,
        CONVERSATION_UPDATED,
        SET_INPUT_TEXT,
        TITLE_UPDATED,

        // starting other activities/ actions
        GO_TO_CONTACT_EDIT_SCREEN,
        GO_TO_ADD_XMPP_BUDDY_SCREEN,
        SHOW_XMPP_NUMBER_CHOOSER,

        ON_IM_ERROR,
        SHOW_TOAST,

        FORWARD_MESSAGES,

        START_CONVERSATION,

        CHAT_STATE_CHANGED,
        UPDATE_ACTION_BAR,


        CLEAR_SELECTION,
        SEND_TO_CLIPBOARD,
        SEND_SINGLE_MESSAGE_TO_CLIPBOARD,
        INVALIDATE_MENU,
        CLOSE_SEARCH_VIEW,
        SHOW_MAX_CALLS_REACHED_TOAST,
    }

    private var chatRoom: ChatRoom? = null

    private var forwardToGroupChatDisposable: Disposable? = null

    private var imConversationData: ImConversationData? = null

    // Removes the conversation and its chat room, then leaves the screen
    private fun deleteConversation() {
        // Typing is switched off and the draft is cleared before removal, so neither outlives the
        // deleted conversation.
        sendTypingNotification(false)
        lastUnsentMessage = null
        imConversationData?.let { imData.removeConversation(it) }
        chatRoom?.let { chatApi.chatRoomApi.deleteRoomAsync(it) }
        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSessionDeleted))
        cleanAndGoUp()
    }

    fun forwardMessageAtPosition(buddyList: Collection<Buddy>, id: Long) {
        val message = dataProvider.getMessageWithId(id) ?: return
        // A thumbnail is always forwarded as its link text. A file-share link that cannot be
        // forwarded is silently dropped.
        if (message is CpFileShareThumbnail) {
            forwardSelectedMessagesTo(buddyList, "", emptyList(), emptyList(), listOf(message.conversationMessage?.text ?: ""))
        } else if (message is CpFileShareMessage) {
            if (message.canBeForwarded) {
                forwardSelectedMessagesTo(buddyList, "", emptyList(), emptyList(), listOf(message.conversationMessage?.text ?: ""))
            }
        } else {
            val files = arrayListOf<FileInfo>()
            forwardSelectedMessagesTo(
                buddyList,
                if (message.isTransferValidForForwarding()) {
                    message.fileInfo?.let { files.add(it) }
                    ""
                } else {
                    message.rawText
                },
                files,
                emptyList(),
                emptyList(),
                message.isOutgoingImage()
            )
        }
    }

    fun forwardSelectedMessages(buddyList: Collection<Buddy>) {
        // This toast is only a warning. The transfers that can be forwarded are still sent below.
        if (dataProvider.selectedFileTransferMessages.any { !it.isTransferValidForForwarding() }) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesNotForwared))
        }
        val cpFileShareLinks = dataProvider.selectedUIMessages.filterIsInstance<CpFileShareMessage>()
        if (cpFileShareLinks.any { !it.canBeForwarded }) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesNotForwared))
        }

        val cpFileShareThumbnails = dataProvider.selectedUIMessages.filterIsInstance<CpFileShareThumbnail>()
        val selectedFiles = dataProvider.selectedFileTransferMessages
            .asSequence()
            .filter { it.isTransferValidForForwarding() && it.fileInfo != null }
            .map { it.fileInfo!! }
            .toList()

        imExecutorService.execute {
            val inputText = dataProvider.selectedMessagesAsStringThatCanBeSharedTogetherAsOneMessage.text
            val invites = dataProvider.selectedConferenceInvitesMessages.mapNotNull { it.conversationMessage?.text }
            // Thumbnails and forwardable links are sorted by time so they keep the order they had
            // in the conversation.
            val fileShareLinksText = (cpFileShareThumbnails + cpFileShareLinks.filter { it.canBeForwarded })
                .sortedBy { it.time }
                .mapNotNull { it.conversationMessage?.text }
            forwardSelectedMessagesTo(buddyList, inputText, selectedFiles, invites, fileShareLinksText)
        }
    }

    private fun forwardSelectedMessagesTo(
        buddyList: Collection<Buddy>,
        message: String,
        files: List<FileInfo>,
        invites: List<String>,
        cpFileShareLinks: List<String>,
        isOutgoingImage: Boolean = false
    ) {
        offloadLightWork {
            var buddiesListToSend = message

            // One buddy without a registered account stops the whole forward, so nothing is sent
            // to the others either.
            if (!isBuddyListValid(buddyList)) {
                firePresenterEvent(Events.SHOW_TOAST, R.string.tUnableToCreateSessionForBuddies)
                return@offloadLightWork
            }

            val bundle = Bundle().apply {
                val buddiesIDs = arrayListOf<String>().apply {
                    addAll(buddyList.map { it.buddyKey })
                }
                putStringArrayList("BUDDY_IDS", buddiesIDs)

                if (files.isNotEmpty()) {
                    putStringArray("FILES_TO_SEND", files.map { it.pathOrUriAsString }.toTypedArray())
                    // IMAGE_TO_SEND is only set when files are present.
                    if (isOutgoingImage) {
                        putBoolean("IMAGE_TO_SEND", true)
                    }
                }

                if (cpFileShareLinks.isNotEmpty()) {
                    putStringArray("KEY_CP_FILE_SHARE_LINKS_TO_SEND", cpFileShareLinks.toTypedArray())
                }

                if (invites.isNotEmpty()) {
                    putStringArray("INVITES_TO_SEND", invites.toTypedArray())
                }

                // Forwarded text is capped at 1000 characters before it goes into the bundle, and
                // the user is told by toast that it was shortened.
                if (buddiesListToSend.length > 1000) {
                    buddiesListToSend = SdkStringCutter.truncate(buddiesListToSend, 1000)
                    firePresenterEvent(Events.SHOW_TOAST, R.string.tMaximumLengthOfMessageReached)
                }

                // Blank text leaves INPUT_TEXT out of the bundle entirely.
                if (buddiesListToSend.isNotBlank()) {
                    putString("INPUT_TEXT", buddiesListToSend)
                }

                // More than one recipient needs a group chat first. FORWARD_MESSAGES fires only on
                // Success, with the new room id in CHAT_ROOM. On Timeout or Error, only a toast is
                // shown and nothing is forwarded. Any earlier pending request is disposed so its
                // result cannot fire a second forward.
                if (buddyList.size > 1) {
                    forwardToGroupChatDisposable?.dispose()
                    forwardToGroupChatDisposable = chatApi.chatRoomApi.createGroupChat(buddyList.map { it.buddyKey }).subscribe(
                        { result ->
                            when (result) {
                                ChatRoomApiImpl.StartNewGroupChatResult.Timeout -> {
                                    toaster.toastLongWhenInForeground(getString(R.string.tOperationHasTimedOut))
                                }
                                is ChatRoomApiImpl.StartNewGroupChatResult.Error -> {
                                    toaster.toastLongWhenInForeground(result.message)
                                }
                                is ChatRoomApiImpl.StartNewGroupChatResult.Success -> {
                                    putLong("CHAT_ROOM", result.chatRoom.id)
                                    firePresenterEvent(Events.FORWARD_MESSAGES, this)
                                }
                            }
                        },
                        { e -> Log.fail("ConvPresenter", e) }
                    )
                } else {
                    // Single recipient: expects at least one buddy, since first() throws on an
                    // empty collection. Any type other than SIP or SMS is sent as XMPP.
                    val buddyType = Participant(buddyList.first().buddyKey).type
                    val imType = when (buddyType) {
                        EAccountType.SIP -> ChatType.SIP
                        EAccountType.SMS -> ChatType.SMS_API
                        else -> ChatType.XMPP
                    }
                    putInt("CONVERSATION_TYPE", imType.typeId)
                    firePresenterEvent(Events.FORWARD_MESSAGES, this)
                }
            }
        }
    }

    /**
     * A SIP buddy needs a registered account for its server, and an XMPP buddy needs its own
     * account in Registered state. Other buddy types always pass, and an empty list returns true.
     */
    private fun isBuddyListValid(buddyList: Collection<Buddy>): Boolean {
        return buddyList.all { buddy ->
            when (buddy) {
                is SipBuddy -> {
                    val account = sipBuddyAccounts.findRegisteredAccountForServer(buddy.key.server)
                    account.hasValue
                }
                is XmppBuddy -> {
                    accounts.getAccount(buddy.key.accountIdentifier)?.state == ERegistrationState.Registered
                }
                else -> true
            }

        }
    }
}
