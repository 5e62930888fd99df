package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.IChatApiObserver
import com.lanvino.common.controller.im.chatroom.ChatRoomStateEvent
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.rx.Optional
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import com.lanvino.voip.ui.main.im.filetransfer.dataprovider.InstantMessageDataProvider
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.Subject
import java.util.EnumSet

// This file holds part of the ConvPresenter class: it starts a conversation from a bundle,
// handles contact and chat room callbacks, and runs the presenter's lifecycle hooks.
// Members used here but declared in other parts of the class:
//   private val settings: Settings
//   private val accounts: IAccounts
//   val networkStateReceiver: NetworkStateReceiver
//   private val imData: ImData
//   val buddies: Buddies
//   private val chatApi: ChatApi
//   private val findContactByNumber: KFunction<FindContactResult>
//   private val drafts: DraftInstantMessages
//   val syncState: XmppSyncUiHelper
//   val type: ChatType
//   fun isSmsType(): Boolean
//   fun sendMessage(message: String): Boolean
//   private fun cleanAndGoUp()
//   fun sendImages(selectedImages: List<FileInfo>)
//   fun sendFiles(selectedFiles: List<FileInfo>)
//   fun acceptIncomingFileClicked(messageListItemData: MessageListItemData)
//   val conversationId: ConversationId?
open class ConvPresenter : AbstractPresenter() {

    private var contact: FindContactResult? = null

    private var chatRoom: ChatRoom? = null

    private var imConversationData: ImConversationData? = null

    private var conversationUpdateDisp: Disposable? = null
    private var networkDisposable: Disposable? = null
    private val disposables = CompositeDisposable()

    private var syncStateDisp: Disposable? = null

    /**
     * Must be assigned before onCreate subscribes to it, or access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var conversationUpdatedSubject : Subject<Conversation>

    private val observedSettings = EnumSet.of(
        ESetting.ImPresence, ESetting.Sms
    )

    private lateinit var dataProvider: InstantMessageDataProvider
    private var mConversationTitle: String? = null

    /**
     * These observers must be assigned before onCreate attaches them and onDestroy detaches them.
     */
    private lateinit var settingsOwnerObserver: ISettingsOwnerObserver
    private lateinit var settingsObserver: ISettingsObserver
    private lateinit var mChatApiObserver: IChatApiObserver
    private lateinit var accountsStateObserver: IAccountsStateObserver
    private lateinit var mBuddyCtrlObserver: BuddyCtrlObserver
    private lateinit var accountsChangeObserver: IAccountsChangeObserver

    override fun onCreate() {
        super.onCreate()
        networkDisposable = networkStateReceiver.networkEventFlowable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.fail(TAG, it) },
                onComplete = { },
                onNext = { firePresenterEvent(Events.INVALIDATE_MENU)  }
            )

        conversationUpdateDisp = conversationUpdatedSubject
            .subscribe({ onConversationUpdatedEvent(this, it)},{logConversationUpdateError(it)})

        // Only Connected sync states pass the filter, so messages reload each time sync reaches
        // Connected.
        syncStateDisp = syncState.mergedState
            .subscribeOn(Schedulers.io())
            .filter{it == ERemoteSyncState.Connected}
            .subscribe({loadMessagesOnSync(this, it)},{logSyncError(it)})

        buddies.observable.attachWeakObserver(mBuddyCtrlObserver)
        accounts.attachChangeObserver(accountsChangeObserver)
        accounts.attachStateObserver(accountsStateObserver)
        // Only changes to ImPresence and Sms are delivered to settingsObserver.
        settings.attachWeakObserver(settingsObserver, observedSettings)
        settings.attachWeakOwnerObserver(settingsOwnerObserver)
    }

    override fun onSubscribe() {
        super.onSubscribe()
        // The chat API observer is attached only while a view is subscribed, unlike the observers
        // attached in onCreate.
        chatApi.attachObserver(mChatApiObserver)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        chatApi.detachObserver(mChatApiObserver)
    }

    override fun onDestroy() {
        buddies.observable.detachObserver(mBuddyCtrlObserver)
        accounts.detachChangeObserver(accountsChangeObserver)
        accounts.detachStateObserver(accountsStateObserver)
        settings.detachObserver(settingsObserver)
        dataProvider.clean()
        // Disposes the contact lookup, room state and removal subscriptions added during bundle
        // parsing. clear() leaves the container reusable.
        disposables.clear()
        syncStateDisp?.dispose()
        super.onDestroy()
    }

    enum class Events : IPresenterEventTypeEnum {
        GO_UP,
        SELECT_CONVERSATION_IN_LIST,
        CONVERSATION_UPDATED,
        SET_INPUT_TEXT,
        TITLE_UPDATED,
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
        SHOW_MAX_CALLS_REACHED_TOAST
    }

    companion object {
        private const val TAG = "ConvPresenter"

        /**
         * Runs after the init bundle is parsed. On success it wires up contact or room updates,
         * then fills the input and sends any text, files, invites or links the bundle carries. On
         * failure it leaves the screen.
         */
        private fun onInitBundleParsed(presenter: ConvPresenter, bundle: Bundle, success: Boolean) {
            if (success) {
                if (presenter.isSmsType()) {
                    var queriedNumber = ""
                    // Requires imConversationData to be set for SMS chats, or the !! throws. If
                    // the key yields no address, queriedNumber stays empty and no contact lookup
                    // starts.
                    presenter.imConversationData!!.remoteKey.let { key ->
                        queriedNumber = BuddyKeyUtils.getImAdressFromNewBuddyKey(key) ?: ""
                    }

                    if (queriedNumber.isNotEmpty()) {
                        val number = queriedNumber
                        // The lookup result is wrapped in Optional because an RxJava 2 Single
                        // cannot emit null. It runs on io, and the contact is applied on the main
                        // thread.
                        Single.fromCallable { findContactOptional(presenter, number) }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ contact -> applyFoundContact(presenter, contact) }, { error -> logContactError(error) })
                            .addTo(presenter.disposables)
                    }

                } else {
                    presenter.chatRoom?.let { room ->

                        presenter.chatApi.chatRoomApi.isSomebodyTyping(
                            room.chatKey,
                            room.id
                        )

                        // Only rooms of kind ChatRoom listen for room state changes. Other kinds
                        // only get the typing query.
                        if(room.kind == ChatRoom.Kind.ChatRoom) {
                            presenter.chatApi.chatRoomApi.onChatRoomStateObservable
                            .filter { isCurrentRoomState(presenter, it) }
                            .subscribe({ onRoomStateChanged(presenter, it) },
                                { logRoomError(it) }
                            ).addTo(presenter.disposables)
                        }
                    }
                }

                Log.d(TAG, "Init Conversation")

                presenter.firePresenterEvent(Events.CLOSE_SEARCH_VIEW)
                // The data provider must get the chat data before CONVERSATION_UPDATED fires, so
                // the view refreshes with the new conversation.
                presenter.dataProvider.setChatData(presenter.imConversationData, presenter.chatRoom)
                presenter.firePresenterEvent(Events.CONVERSATION_UPDATED)

                val sharedText = bundle.getString("KEY_TEXT_FOR_TEXT_EDIT", "")
                val draft: Editable? = presenter.conversationId?.let { presenter.drafts.retrieve(it) }

                // A blank shared text leaves the draft alone, which may be null. Otherwise the
                // shared text is appended to the draft with one space between them: draft "see
                // you" and shared "notes.pdf" give "see you notes.pdf", and no draft gives just
                // "notes.pdf". The Editable returned by drafts.retrieve is appended to directly.
                val combinedText: CharSequence? = if (sharedText.isNullOrBlank()) {
                    draft
                } else {
                    val builder = draft ?: SpannableStringBuilder()
                    if (!builder.isBlank()) {
                        builder.append(" ")
                    }
                    builder.append(sharedText)
                    builder
                }

                // Fired even when combinedText is null.
                presenter.firePresenterEvent(Events.SET_INPUT_TEXT, combinedText)

                // The INPUT_TEXT message is sent as soon as the conversation is set up. A key
                // present with a null value is only logged.
                if (bundle.containsKey("INPUT_TEXT")) {
                    val text = bundle.getString("INPUT_TEXT")
                    Log.d(TAG, "Trying to send message")
                    text?.let {
                        presenter.sendMessage(it)
                    } ?: run {
                        Log.d(TAG, "Message retrieved from bundle is null. Sending message failed.")
                    }
                }

                // Send files
                if (bundle.containsKey("FILES_TO_SEND")) {
                    val filesToSend = bundle.getStringArray("FILES_TO_SEND")

                    if (filesToSend == null) {
                        Log.bug(TAG, "No files to send.")
                    } else if (filesToSend.isEmpty()) {
                        Log.bug(TAG, "No files to send.")
                    } else {
                        // Entries for which FileInfo.from returns null are dropped. If all are
                        // dropped, an empty list is still passed on.
                        val files = filesToSend.mapNotNull { json -> FileInfo.from(json) }

                        // A missing IMAGE_TO_SEND reads as false, so the entries are sent as plain
                        // files.
                        val isImageTransfer =
                            bundle.getBoolean("IMAGE_TO_SEND")

                        if (isImageTransfer) {
                            presenter.sendImages(files)
                        } else {
                            presenter.sendFiles(files)
                        }
                    }
                }

                // Send invites
                if (bundle.containsKey("INVITES_TO_SEND")) {
                    val inviteDataToSend = bundle.getStringArray("INVITES_TO_SEND")

                    if (inviteDataToSend == null) {
                        Log.bug(TAG, "No invites to send.")
                    } else if (inviteDataToSend.isEmpty()) {
                        Log.bug(TAG, "No invites to send.")
                    } else {
                        // Each entry goes out as its own message, in array order. The sendMessage
                        // result is not checked.
                        for (inviteData in inviteDataToSend) {
                            presenter.sendMessage(inviteData)
                        }
                    }
                }

                // Send links
                if (bundle.containsKey("KEY_CP_FILE_SHARE_LINKS_TO_SEND")) {
                    val linkDataToSend =
                        bundle.getStringArray("KEY_CP_FILE_SHARE_LINKS_TO_SEND")

                    if (linkDataToSend == null) {
                        Log.bug(TAG, "No links to send.")
                    } else if (linkDataToSend.isEmpty()) {
                        Log.bug(TAG, "No links to send.")
                    } else {
                        for (linkData in linkDataToSend) {
                            presenter.sendMessage(linkData)
                        }
                    }
                }

                // Accept file
                if (bundle.containsKey("ACCEPT_FILE_TRANSFER_MESSAGE_ID")) {
                    // Requires imConversationData to be set, or the !! throws.
                    val messageId = bundle.getLong("ACCEPT_FILE_TRANSFER_MESSAGE_ID")
                    val messageData = presenter.imData.getMessageById(messageId)
                    if (messageData == null) {
                        Log.e(TAG, "Message not forund for id: $messageId")
                    } else {
                        presenter.acceptIncomingFileClicked(MessageListItemData(messageData, presenter.imConversationData!!))
                    }
                }

                // Registered only after a successful parse. It leaves the screen when this
                // conversation's id is removed.
                presenter.imData.conversationRemoved
                    .filter { data -> isSameConversation(presenter, data) }
                    .subscribe({ data -> onConversationRemoved(presenter, data) },
                        { error -> logRemovedError(error) })
                    .addTo(presenter.disposables)

            } else {
                Log.w(TAG, "Parsing of bundle failed.")
                // A failed parse leaves the screen without sending anything from the bundle.
                presenter.cleanAndGoUp()
            }
        }
        private fun findContactOptional(presenter: ConvPresenter, number: String): Optional<FindContactResult> =
            Optional.fromNullable(presenter.findContactByNumber(number))

        private fun applyFoundContact(presenter: ConvPresenter, optional: Optional<FindContactResult>) {
            // The contact and title are stored only when type is not SMS, but the menu is
            // invalidated in every case.
            if (presenter.type != ChatType.SMS) {
                presenter.contact = optional.asNullable()

                (presenter.contact?.displayName)?.let { title ->
                    presenter.mConversationTitle = title
                    presenter.firePresenterEvent(Events.TITLE_UPDATED, title, 100)
                }
            }
            presenter.firePresenterEvent(Events.INVALIDATE_MENU)
        }

        private fun logContactError(error: Throwable) {
            Log.fail(TAG, error)
        }

        /**
         * Matches events by comparing their key with a Jid built from the current room's chat key.
         */
        private fun isCurrentRoomState(presenter: ConvPresenter, event: ChatRoomStateEvent): Boolean =
            event.key == Jid.fromString(presenter.chatRoom?.chatKey?.userAtDomain ?: "")

        private fun onRoomStateChanged(presenter: ConvPresenter, event: ChatRoomStateEvent) {
            Log.d(TAG, "Room ${event.key} state changed to ${event.state.name}")
            presenter.firePresenterEvent(Events.CONVERSATION_UPDATED, false)
        }

        private fun logRoomError(error: Throwable) {
            Log.fail(TAG, error)
        }

        private fun isSameConversation(presenter: ConvPresenter, data: ImConversationData): Boolean =
            data.id == presenter.imConversationData?.id

        private fun onConversationRemoved(presenter: ConvPresenter, data: ImConversationData) {
            presenter.firePresenterEvent(Events.GO_UP)
        }

        private fun logRemovedError(error: Throwable) {
            Log.fail(TAG, error)
        }

        private fun logInitError(error: Throwable) {
            Log.fail(TAG, error)
        }
        private fun onConversationUpdatedEvent(presenter: ConvPresenter, conversation: Conversation) {
            presenter.firePresenterEvent(Events.CONVERSATION_UPDATED)
        }

        private fun logConversationUpdateError(error: Throwable) {
            Log.fail(TAG, error)
        }

        private fun loadMessagesOnSync(presenter: ConvPresenter, status: ERemoteSyncState) {
            // Loads the first page of 50 messages from offset 0. Nothing happens without
            // conversation data.
            presenter.imConversationData?.id?.let { conversationId ->
                presenter.imData.getNMessageWithOffsetForConversation(
                    conversationId,
                    0,
                    50
                )
            }
        }

        private fun logSyncError(error: Throwable) {
            Log.e(TAG, "Error on xmpp sync state stream", error)
        }
    }
}
