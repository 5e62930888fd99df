/*
 * Drives one chat screen. It loads either a one-on-one conversation or a chat room from a launch
 * bundle and turns user actions into calls on the chat, file and phone services it reads from the
 * app graph. These actions include sending, resending, forwarding, calling, deleting, file
 * transfer, photos and joining rooms. initConversation passes the bundle to parseFromBundle, which
 * clears old state and stores the result; onInitBundleParsed then sets up per-conversation
 * subscriptions and replays any pending text, files, invites and links. The view hears of changes
 * through firePresenterEvent and through the Rx streams and Flows derived from
 * conversationUpdatedSubject.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.IChatApiObserver
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.messagingandpresence.ChatInitializer
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.ui.main.im.filetransfer.dataprovider.InstantMessageDataProvider
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.io.File
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import android.text.Editable
import android.text.SpannableStringBuilder
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.chatroom.ChatRoomStateEvent
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.rx.Optional
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.Log
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import com.lanvino.common.analytics.FirebaseEventsExecutor
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.voip.R
import java.util.Calendar
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.getAccountType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.util.im.removeSelf
import com.counterpath.sdk.ESipimIsComposing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import android.text.TextUtils
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfBuddyPresenter
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingImage
import com.lanvino.common.uireusable.datatypes.MessageListItemData.CpFileShareMessage
import com.lanvino.common.uireusable.datatypes.MessageListItemData.CpFileShareThumbnail
import com.lanvino.common.util.im.SdkStringCutter
import android.text.SpannableString
import android.text.Spanned
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.sip.SipResponseCode
import com.lanvino.common.uireusable.RoundedBackgroundSpan
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import android.Manifest
import com.lanvino.common.controller.im.filetransfer.FileDownloads
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.chatroom.ChatRoomErrorEvent
import com.lanvino.common.controller.im.chatroom.ChatRoomErrorType
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import io.reactivex.subjects.PublishSubject
import android.net.Uri
import androidx.core.content.FileProvider
import com.lanvino.common.controller.im.ConversationMessageId
import com.lanvino.common.permission.Permission
import com.lanvino.common.storage.MediaStoreStorage
import kotlinx.coroutines.flow.combine

open class ConvPresenter : AbstractPresenter() {

    /**
     * Serialized, so pushes from different threads (the io thread parsing the bundle, room update
     * callbacks) never reach subscribers concurrently. Because it is a BehaviorSubject, each new
     * subscriber first receives the latest conversation. This includes the visibility Flowables,
     * which are rebuilt on every read.
     */
    protected val conversationUpdatedSubject: Subject<Conversation> = BehaviorSubject.create<Conversation>().toSerialized()
    /**
     * Holds the group-chat creation started by forwardSelectedMessagesTo. A new forward disposes
     * the previous one, so an earlier, slower creation cannot fire FORWARD_MESSAGES after a newer
     * one.
     */
    private var forwardToGroupChatDisposable: Disposable? = null

    /**
     * Mirror of the current conversation for coroutine consumers. It is null while nothing is
     * loaded and after clean. Emissions go through scope.launch, so they land after the field
     * assignments that precede them.
     */
    internal val conversationStateFlow: MutableStateFlow<Conversation?> = MutableStateFlow(null)

    /**
     * Identifiers passed to firePresenterEvent. Some carry a payload: SET_INPUT_TEXT the merged
     * draft, TITLE_UPDATED the title and 100, SELECT_CONVERSATION_IN_LIST a
     * ConvScreen.SelectConversation, and FORWARD_MESSAGES or START_CONVERSATION a Bundle.
     */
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

    /**
     * Bundle keys for the screens that start or forward into a conversation. The init and forward
     * code below also spells several of these values as string literals, e.g. "FILES_TO_SEND", so
     * renaming a value means changing those literals too.
     */
    companion object {
        const val ACCEPT_FILE_TRANSFER_MESSAGE_ID = "ACCEPT_FILE_TRANSFER_MESSAGE_ID"
        const val ACTION_FORWARD_MESSAGE = "FORWARD_MESSAGE"
        const val ACTION_FORWARD_MESSAGES = "FORWARD_MESSAGES"
        const val KEY_CHAT_ACTION = "ACTION"
        const val KEY_CHAT_ROOM_ID = "CHAT_ROOM"
        const val KEY_CONVERSATION_ID = "CONVERSATION_ID"
        const val KEY_CONVERSATION_TYPE = "CONVERSATION_TYPE"
        const val KEY_CP_FILE_SHARE_LINKS_TO_SEND = "KEY_CP_FILE_SHARE_LINKS_TO_SEND"
        const val KEY_FILES_TO_SEND = "FILES_TO_SEND"
        const val KEY_FILES_TO_SEND_IS_IMAGE = "IMAGE_TO_SEND"
        const val KEY_INVITES_TO_SEND = "INVITES_TO_SEND"
        const val KEY_TEXT_FOR_TEXT_EDIT = "KEY_TEXT_FOR_TEXT_EDIT"
        const val KEY_CHAT_ACCOUNT_IDENTIFIER = "KEY_CHAT_ACCOUNT_IDENTIFIER"

        private const val TAG = "ConvPresenter"

        /**
         * Runs on an io thread, because initConversation observes the parse on Schedulers.io. On
         * success it marks the conversation open in chatApi, starts the per-type subscriptions and
         * pushes the data and input text to the view. It then handles the optional keys in a fixed
         * order: INPUT_TEXT, files, invites, links, and a file to accept. Every subscription goes
         * into presenter.disposables, so the next clean() drops it. On failure the presenter
         * cleans itself and leaves the screen.
         */
        private fun onInitBundleParsed(presenter: ConvPresenter, bundle: Bundle, success: Boolean) {
            if (success) {
                presenter.chatApi.openConversationId = presenter.imConversationData?.id ?: presenter.chatRoom?.id
                // SMS path. The remote key is turned into an address, looked up among contacts on
                // an io thread, and the result is applied on the main thread.
                if (presenter.isSmsType) {
                    var queriedNumber = ""
                    presenter.imConversationData!!.remoteKey.let { key ->
                        queriedNumber = BuddyKeyUtils.getImAdressFromNewBuddyKey(key) ?: ""
                    }

                    // An empty address, meaning the key held none, skips the lookup, so contact
                    // and the title keep their current values.
                    if (queriedNumber.isNotEmpty()) {
                        val number = queriedNumber
                        Single.fromCallable { findContactOptional(presenter, number) }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ contact -> applyFoundContact(presenter, contact) }, { error -> logContactError(error) })
                            .addTo(presenter.disposables)
                    }

                } else {
                    // The non-SMS path only acts when a chat room was parsed. A one-on-one IM
                    // conversation gets no subscriptions here.
                    presenter.chatRoom?.let { room ->

                        presenter.chatApi.chatRoomApi.isSomebodyTyping(
                            room.chatKey,
                            room.id
                        )

                        // Only multi-user rooms follow room state events. Each event whose key
                        // matches this room's JID re-fires CONVERSATION_UPDATED with a false
                        // payload.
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

                // The order matters: search closes, dataProvider receives the parsed data, and
                // only then is the update announced, so the list already holds the new
                // conversation when the view reacts.
                presenter.firePresenterEvent(Events.CLOSE_SEARCH_VIEW)
                presenter.dataProvider.setChatData(presenter.imConversationData, presenter.chatRoom)
                presenter.firePresenterEvent(Events.CONVERSATION_UPDATED)

                // Shared text is merged into the saved draft. If the shared text is blank, the
                // draft is used as it is (possibly null). Otherwise the shared text is appended
                // after a space: draft "Hello" plus shared "see this" gives "Hello see this". With
                // no draft the result is just "see this".
                val sharedText = bundle.getString("KEY_TEXT_FOR_TEXT_EDIT", "")
                val draft: Editable? = presenter.conversationId?.let { presenter.drafts.retrieve(it) }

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

                presenter.firePresenterEvent(Events.SET_INPUT_TEXT, combinedText)

                // INPUT_TEXT is filled by forwardSelectedMessagesTo and forwardSMSTo. A null value
                // is only logged.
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
                    // Each entry is parsed with FileInfo.from, and entries it returns null for are
                    // dropped. IMAGE_TO_SEND then decides between sendImages and sendFiles for the
                    // whole batch.
                    val filesToSend = bundle.getStringArray("FILES_TO_SEND")

                    if (filesToSend == null) {
                        Log.bug(TAG, "No files to send.")
                    } else if (filesToSend.isEmpty()) {
                        Log.bug(TAG, "No files to send.")
                    } else {
                        val files = filesToSend.mapNotNull { json -> FileInfo.from(json) }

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
                    // Each invite string is sent as its own text message through sendMessage, in
                    // array order. sendMessage refuses blank strings.
                    val inviteDataToSend = bundle.getStringArray("INVITES_TO_SEND")

                    if (inviteDataToSend == null) {
                        Log.bug(TAG, "No invites to send.")
                    } else if (inviteDataToSend.isEmpty()) {
                        Log.bug(TAG, "No invites to send.")
                    } else {
                        for (inviteData in inviteDataToSend) {
                            presenter.sendMessage(inviteData)
                        }
                    }
                }

                // Send links
                if (bundle.containsKey("KEY_CP_FILE_SHARE_LINKS_TO_SEND")) {
                    // Handled like invites: one sendMessage per link string, in the time order set
                    // by forwardSelectedMessages.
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
                    // Accepts an incoming file transfer given its database id. A missing message
                    // is only logged. The item is built with imConversationData!!, so this key
                    // needs a one-on-one conversation.
                    val messageId = bundle.getLong("ACCEPT_FILE_TRANSFER_MESSAGE_ID")
                    val messageData = presenter.imData.getMessageById(messageId)
                    if (messageData == null) {
                        Log.e(TAG, "Message not forund for id: $messageId")
                    } else {
                        presenter.acceptIncomingFileClicked(MessageListItemData(messageData, presenter.imConversationData!!))
                    }
                }

                // Leaves the screen when the stored conversation with this one-on-one id is
                // removed.
                presenter.imData.conversationRemoved
                    .filter { data -> isSameConversation(presenter, data) }
                    .subscribe({ data -> onConversationRemoved(presenter, data) },
                        { error -> logRemovedError(error) })
                    .addTo(presenter.disposables)

            } else {
                // Covers both a failed parse and a parse error reported as false. The title and
                // conversation are cleared before GO_UP.
                Log.w(TAG, "Parsing of bundle failed.")
                presenter.cleanAndGoUp()
            }
        }
        /**
         * Wraps the nullable lookup, because an RxJava 2 Single cannot emit null.
         */
        private fun findContactOptional(presenter: ConvPresenter, number: String): Optional<FindContactResult> =
            Optional.fromNullable(presenter.findContactByNumber(number))

        /**
         * When the type is not SMS, it stores the found contact (or null). A display name becomes
         * the title, which getConversationTitle prefers over the participant string. The menu is
         * invalidated in every case, so contact-dependent items such as canSaveContact are checked
         * again.
         */
        private fun applyFoundContact(presenter: ConvPresenter, optional: Optional<FindContactResult>) {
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
         * An event belongs to this room when its key equals the JID parsed from the room's
         * user@domain chat key.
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

        /**
         * Reloads the first page of messages (offset 0, InstantMessageDataProvider.PAGE items)
         * each time the merged sync state reaches Connected. It acts only when a one-on-one
         * conversation is loaded.
         */
        private fun loadMessagesOnSync(presenter: ConvPresenter, status: ERemoteSyncState) {
            presenter.imConversationData?.id?.let { conversationId ->
                presenter.imData.getNMessageWithOffsetForConversation(
                    conversationId,
                    0,
                    InstantMessageDataProvider.PAGE
                )
            }
        }

        private fun logSyncError(error: Throwable) {
            Log.e(TAG, "Error on xmpp sync state stream", error)
        }
    }

    /**
     * Built from the imData, chatApi and accounts properties declared further down. Those are
     * getter-only and read the app graph, so they return values even before their declaration is
     * reached during construction.
     */
    private val chatInitializer = ChatInitializer(imData, chatApi, accounts)

    /**
     * Starts out holding a signal, so each new subscriber to participantsTextFlowable or
     * participantNamesFlowable gets one computation at once. Buddy observers push further signals.
     */
    private val buddiesChangeProcessor = BehaviorProcessor.createDefault(GenericSignal)

    /**
     * Owns the message list, the selection and message loading, and calls back into this presenter
     * through callback objects built on this. onInitBundleParsed hands it the conversation via
     * setChatData.
     */
    val dataProvider =
            InstantMessageDataProvider(context,
                    { getString(it) },
                    ListLoadedCallback(this),
                    ResendCallback(this),
                    AcceptFileCallback(this),
                    RetryUploadCallback(this),
                    ParticipantNameCallback(this),
                    imExecutorService, fileUpload, xmppBuddies, accounts, fileDownloads,
                    ParseHyperlinksCallback(this), imData)

    /**
     * Contact-derived title set by applyFoundContact. It is reset on each initConversation and in
     * cleanAndGoUp, so an earlier contact's name does not carry over.
     */
    private var mConversationTitle = ""
    private var networkDisposable: Disposable? = null
    private var syncStateDisp: Disposable? = null
    private var conversationUpdateDisp: Disposable? = null
    private var addParticipantsDisposable: Disposable? = null
    /**
     * Per-conversation subscriptions. clean() clears the composite but leaves it usable, so
     * anything added here lives only until the next parse or cleanup.
     */
    private val disposables = CompositeDisposable()

    // Settings whose change requires the action bar to be refreshed
    private val observedSettings: EnumSet<ESetting> = EnumSet.of(ESetting.ImPresence, ESetting.Sms)

    /**
     * Entry point for loading a conversation; userWantsToChatWith uses it too. parseFromBundle
     * calls clean() while the stream is being assembled, before subscribe. The old subscriptions
     * are therefore cleared first, and this new subscription is added afterwards and survives.
     */
    fun initConversation(bundle: Bundle) {
        mConversationTitle = ""

        parseFromBundle(bundle)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                    { result -> onInitBundleParsed(this, bundle, result) },
                    { logInitError(it) })
                .addTo(disposables)
    }

    // Copying is not offered while the MDM data leakage policy is enforced
    private val mdmAllowsCopying = !MdmUtils.isDataLeakagePolicyEnforced()

    /**
     * Recomputed on an io thread for every selection count, starting with 0 so a value exists
     * before any selection. replay(1).autoConnect(0) connects during construction, which is why
     * dataProvider and mdmAllowsCopying sit above it, and late subscribers get the latest value.
     */
    val copySelectedVisibleObservable: Observable<Boolean> = dataProvider.selectedMessageCountObservable
        .startWith(0)
        .observeOn(Schedulers.io())
        .map { copySelectedVisible(it) }
        .replay(1)
        .autoConnect(0)

    /**
     * Same pattern as copySelectedVisibleObservable, driving the Forward action through
     * forwardSelected.
     */
    val forwardSelectedVisibleObservable = dataProvider.selectedMessageCountObservable
        .startWith(0)
        .observeOn(Schedulers.io())
        .map { forwardSelected(it) }
        .replay(1)
        .autoConnect(0)

    /**
     * Holds 0 or the string resource id explaining why sending is blocked. Only
     * recalculateCanSendMessage writes it.
     */
    private val _canSendMessageFlow = MutableStateFlow(0)

    internal val canSendMessageFlow: StateFlow<Int> = _canSendMessageFlow.asStateFlow()

    private var contact: FindContactResult? = null

    val isSmsType: Boolean
        get() = type.isSMS

    /**
     * An owner-level settings change rebinds every list row and refreshes the action bar.
     */
    private val settingsOwnerObserver = ISettingsOwnerObserver {
        dataProvider.notifyDataSetChanged()
        firePresenterEvent(Events.UPDATE_ACTION_BAR)
    }

    /**
     * Fires only when ImPresence or Sms is among the changed settings.
     */
    private val settingsObserver = ISettingsObserver { changedSettings ->
        if (changedSettings.any { it in observedSettings }) {
            firePresenterEvent(Events.UPDATE_ACTION_BAR)
        }
    }

    /**
     * Routes delivery failures to onChatDeliveryFailed, which ignores other conversations.
     */
    private val mChatApiObserver = IChatApiObserver { code, message, id -> onChatDeliveryFailed(code, message, id) }


    /**
     * Together with lastResendMessageExternalId, this throttles repeated taps on resend. See
     * resendMessage.
     */
    private var lastTimeWhenUserClickResendButton = 0L

    private var lastResendMessageExternalId: String = ""

    /**
     * Only whole-account registration changes of this conversation's account raise
     * CHAT_STATE_CHANGED. Channel-level changes are ignored.
     */
    private val accountsStateObserver = object : IAccountsStateObserver {
        override fun onChannelStateChanged(
            account: Account,
            channel: AbstractRegistrationManager.RegistrationChannelId,
            state: IRegistrationChannelState
        ) {
            // noop
        }

        override fun onStateChanged(
            account: Account,
            state: ERegistrationState
        ) {
            if (this@ConvPresenter.account == account) {
                firePresenterEvent(Events.CHAT_STATE_CHANGED)
            }
        }
    }

    /**
     * Removals and list updates refresh the action bar and signal buddiesChangeProcessor, so
     * participant text and names are rebuilt. Presence changes go through
     * handleBuddyPresenceChanged, which checks participants first.
     */
    private val mBuddyCtrlObserver = object : Buddies.IObserver {
        override fun onBuddyRemoved(buddy: Buddy) {
            firePresenterEvent(Events.UPDATE_ACTION_BAR)
            this@ConvPresenter.buddiesChangeProcessor.onNext(GenericSignal)
        }

        override fun onBuddyPresenceChanged(buddy: Buddy) = handleBuddyPresenceChanged(buddy)
        override fun onBuddyListUpdated() {
            this@ConvPresenter.buddiesChangeProcessor.onNext(GenericSignal)
            firePresenterEvent(Events.UPDATE_ACTION_BAR)
        }
    }

    /**
     * Temp file created each time nextUriForCameraActivity is read and consumed by
     * handlePhotoFromCamera. A later read replaces it.
     */
    private var fileForCameraActivity: File? = null

    /**
     * These getters read the app graph on every access instead of caching a reference.
     */
    private val contentResolver
        get() = BriaGraph.contentResolver

    private val settings
        get() = BriaGraph.getSettings()

    var lastVisibleItemPosition: Int = 0

    private val accounts
        get() = BriaGraph.accounts

    private val accountsFlowable
        get() = BriaGraph.accountsFlowable

    val networkStateReceiver
        get() = BriaGraph.networkStateReceiver

    private val accountsChangeObserver = IAccountsChangeObserver { changes -> onAccountsChanged(changes) }

    // Emits whether the "is typing" indicator should be shown for the current conversation
    // Whether the other side is currently typing in this conversation
    val isTypingVisible: Observable<Boolean> = conversationUpdatedSubject
            .map { it.id }
            .switchMap { isComposingSource.observable }
            .map { if (it.conversationId == conversationId) it.isComposing else false }


    private val imData
        get() = BriaGraph.imData

    private val imExecutorService
        get() = BriaGraph.imExecutorService

    private val xmppBuddies
        get() = BriaGraph.getXmppBuddies()

    val buddies
        get() = BriaGraph.buddies

    val ownPresenceManager
        get() = BriaGraph.ownPresenceManager

    private val chatApi
        get() = BriaGraph.chatApi

    private val provisioning
        get() = BriaGraph.provisioning

    private val phoneCtrl
        get() = BriaGraph.phoneCtrl

    private val isComposingSource
        get() = BriaGraph.isComposingSource

    /**
     * A bound reference to BriaGraph's lookup by number, so it can be passed as a value without
     * calling it.
     */
    private val findContactByNumber: (String) -> FindContactResult?
        get() = BriaGraph.findContactByNumber::apply

    private val toaster
        get() = BriaGraph.toaster

    private val sipBuddyAccounts
        get() = BriaGraph.sipBuddyAccounts

    private val drafts
        get() = BriaGraph.draftInstantMessages

    private val systemServices
        get() = BriaGraph.systemServices

    private val fileTransfer
        get() = BriaGraph.fileTransfer

    private val fileUpload
        get() = BriaGraph.fileUpload

    val collaborationController
        get() = BriaGraph.collaborationController

    val imListAdapterMentionsHelper
        get() =  BriaGraph.imListAdapterMentionsHelper

    val fileDownloads
        get() = BriaGraph.fileDownloads

    val syncState
        get() = BriaGraph.xmppSyncUiHelper

    val photosDirectory
        get() = BriaGraph.photosDirectory

    /**
     * Only parseFromBundle, its room-update subscription and clean() write chatRoom and
     * imConversationData. type, account and sendMessage check chatRoom first. getConversation,
     * conversationId and id check imConversationData first.
     */
    var chatRoom: ChatRoom? = null
        private set

    var imConversationData: ImConversationData? = null
        private set

    /**
     * A room's stored type is converted from its numeric form. With nothing loaded the result is
     * INVALID, so isImType and isSmsType read that type's flags.
     */
    val type: ChatType
        get() = chatRoom?.let { ChatType.typeFromInt(it.type.toInt()) }
                ?: imConversationData?.let { ChatType.typeFromInt(it.type) }
                ?: ChatType.INVALID


    val isImType
        get() = type.isIm

    val isChatRoom
        get() = chatRoom?.kind == ChatRoom.Kind.ChatRoom

    val isGroupChat
        get() = chatRoom?.kind == ChatRoom.Kind.GroupChat

    val isCollabChat
        get() = chatRoom?.kind == ChatRoom.Kind.Collab



    /**
     * Event with a payload, fired by goToChatRoom to move the screen to another room.
     */
    sealed class TypedEvent : IPresenterEventTypeEnum {
        class GoToChatRoom(val chatRoom: ChatRoom) : TypedEvent()
    }



    /**
     * Network events only invalidate the menu, on the main thread. Every conversation pushed into
     * conversationUpdatedSubject re-fires CONVERSATION_UPDATED. Buddy, accounts and settings
     * observers are attached here.
     */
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

        // Filtered to Connected, so only a finished sync connection triggers the page reload.
        syncStateDisp = syncState.mergedState
            .subscribeOn(Schedulers.io())
            .filter{it == ERemoteSyncState.Connected}
            .subscribe({loadMessagesOnSync(this, it)},{logSyncError(it)})

        buddies.observable.attachWeakObserver(mBuddyCtrlObserver)
        accounts.attachChangeObserver(accountsChangeObserver)
        accounts.attachStateObserver(accountsStateObserver)
        settings.attachWeakObserver(settingsObserver, observedSettings)
        settings.attachWeakOwnerObserver(settingsOwnerObserver)
    }

    /**
     * While the screen is subscribed, this conversation is marked open in chatApi and delivery
     * failures are received; onUnsubscribe undoes both. Setting the id here again restores it when
     * the screen comes back.
     */
    override fun onSubscribe() {
        super.onSubscribe()
        chatApi.attachObserver(mChatApiObserver)
        chatApi.openConversationId = imConversationData?.id ?: chatRoom?.id
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        chatApi.detachObserver(mChatApiObserver)
        chatApi.openConversationId = null
    }

    /**
     * Detaches the buddy, accounts and settings observers, then releases dataProvider, the
     * per-conversation subscriptions and the sync subscription before the base class tears down.
     */
    override fun onDestroy() {
        buddies.observable.detachObserver(mBuddyCtrlObserver)
        accounts.detachChangeObserver(accountsChangeObserver)
        accounts.detachStateObserver(accountsStateObserver)
        settings.detachObserver(settingsObserver)
        dataProvider.clean()
        disposables.clear()
        syncStateDisp?.dispose()
        super.onDestroy()
    }


    /**
     * An SMS conversation with more than one participant (e.g. three numbers) gets the group SMS
     * title. Group and collab rooms get the group chat title. Everything else goes through
     * getConversationTitle.
     */
    fun getTitle(): String = when {
        type == ChatType.SMS && participantList.size > 1 -> {
            getString(R.string.tGroupSms)
        }
        chatRoom?.kind == ChatRoom.Kind.GroupChat || chatRoom?.kind == ChatRoom.Kind.Collab -> {
            getString(R.string.tGroupChat)
        }
        else -> getConversationTitle()
    }

    /**
     * Group chats show an available or disabled group icon depending on room state; other room
     * kinds have none. Xmpp and Sip use the buddy's presence icon, or the unknown icon when the
     * participant is not a buddy. SMS kinds use the SMS icon. With nothing loaded the result is
     * null.
     */
    open fun getPresenceIcon(): Int? = when {
        chatRoom != null -> {
            when(chatRoom!!.kind) {
                ChatRoom.Kind.GroupChat -> {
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
                    buddyIfAvailable?.let { it.presence.status.iconResourceId } ?: R.drawable.new_ic_presence_unknown
                }
                ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi -> R.drawable.new_ic_sms
            }
        }
        else -> null
    }

    /**
     * Rooms of kind ChatRoom show their topic. Xmpp and Sip show the buddy's presence note, or
     * empty when there is no buddy or note. SMS kinds show the user part of the remote address.
     */
    open fun getSubtitleText(): String = when(val conversation = getConversation()) {
        is Conversation.ChatRoom -> {
            when (conversation.entity.kind) {
                ChatRoom.Kind.GroupChat -> ""
                ChatRoom.Kind.Collab -> ""
                ChatRoom.Kind.ChatRoom -> conversation.entity.topic
            }
        }
        is Conversation.OneOnOne -> {
            when(conversation.entity.kind) {
                    ImConversationData.Kind.Xmpp, ImConversationData.Kind.Sip -> {
                        conversation.entity.participants?.let { remoteKey ->
                            buddies.getBuddyByNewKey(remoteKey)?.let { remoteBuddy ->
                                remoteBuddy.presence?.getPresenceNote(context)
                            }
                        } ?: ""
                    }
                ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi -> {
                    SipAddressUtils.getUser(BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.entity.remoteKey) ?: "")
                }
            }
        }
        else -> ""
    }

    /**
     * @return true if message has been sent
     */
    fun sendMessage(message: String): Boolean {
        // The blank check and the send both use the trimmed text, so "  " is refused. Analytics
        // are reported before the conversation is checked. A room takes precedence over one-on-one
        // data, and a send re-selects this conversation in the list.
        Log.d(TAG, "Sending message...")
        if (message.trim().isNotEmpty()) {
            sendFirebaseAnalytics()
            return when {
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

    /**
     * Maps the chat type to an analytics type, then reports once per loaded kind. For a room the
     * stored copy decides collab or chat room and public or private visibility; message type stays
     * unset if the room is not stored. For one-on-one it is ONE_TO_ONE when the stored
     * conversation exists. Repository reads happen on the calling thread.
     */
    private fun sendFirebaseAnalytics() {
        val chatType = when (type) {
            ChatType.SIP -> FirebaseEventsExecutor.ConvTrack.FirebaseAnalyticsChatType.SIP
            ChatType.XMPP -> FirebaseEventsExecutor.ConvTrack.FirebaseAnalyticsChatType.XMPP
            else -> FirebaseEventsExecutor.ConvTrack.FirebaseAnalyticsChatType.OTHER
        }
        val track = FirebaseEventsExecutor.ConvTrack.ConvTrackItem()
        track.chatType = chatType

        if (chatRoom != null) {
            val room: ChatRoom? = imData.chatRepo.getChatRoom(chatRoom!!.id)
            if (room != null) {
                if (isCollabChat) {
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

        if (imConversationData != null) {
            val conv = imData.getConversationById(imConversationData!!.id)
            if (conv != null) {
                track.messageType = FirebaseEventsExecutor.ConvTrack.MessageType.ONE_TO_ONE
            }
            FirebaseEventsExecutor.ConvTrack.reportConvTrack(track)
        }
    }

    /**
     * A second tap on the same message within 2000 ms is dropped: taps at 10000 and 11500 ms send
     * once, and one at 12100 ms sends again. Time and id are recorded only for taps that pass. A
     * stored message is resent only if its status is in OUTGOING_ERROR_STATE_LIST, while one
     * missing from storage is resent unchecked. The original externalId is reused.
     */
    fun resendMessage(messageItem: MessageListItemData?) {
        if (messageItem == null) {
            Log.e(TAG, "resendMessage: item is NULL!")
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessageNotFound))
            return
        }
        else {
            val now = Calendar.getInstance().timeInMillis
            val deltaMillis = now - lastTimeWhenUserClickResendButton
            if (messageItem.externalId == lastResendMessageExternalId && deltaMillis < 2000) {
                Log.d(TAG, "resendMessage: disabling multiple clicks")
                return
            }

            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSending))

            lastTimeWhenUserClickResendButton = now
            lastResendMessageExternalId = messageItem.externalId

            Log.d(TAG, "resendMessage: " + ImpsUtils.privateStringToLogFormat(messageItem.rawText) + " with status: " + messageItem.status)

            imData.getMessageByExternalId(messageItem.externalId)?.let { storedMessage ->
                if (ImStatusData.OUTGOING_ERROR_STATE_LIST.contains(storedMessage.status)) {
                    // normal flow if case
                    when {
                        chatRoom != null -> {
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

    /**
     * The toast shows first. Then, on the IM executor, every text message in error status for the
     * room (or, with no room, the one-on-one conversation) is resent with its own externalId.
     */
    fun resendAllMessages() {
        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSending))
        imExecutorService.execute {
            if (chatRoom != null) {
                imData.chatRepo.getTextMessagesForChatRoomWithErrorStatus(chatRoom!!.id).forEach {
                    Log.d(TAG, "resendAllMessages: externalId: [${it.externalId}] status: [${it.status}]")
                    chatApi.sendMessage(chatRoom!!, it.text, it.externalId)
                }
            }
            else if (imConversationData != null) {
                imData.getAllTextMessagesForConversationWithErrorStatus(imConversationData!!.id).forEach {
                    Log.d(TAG, "resendAllMessages: externalId: [${it.externalId}] status: [${it.status}]")
                    chatApi.sendMessage(imConversationData!!, it.message, it.externalId)
                }
            }
        }
    }

    /**
     * True only for non-blank selected text while MDM permits copying. state only triggers the
     * recomputation.
     */
    private fun copySelectedVisible(state: Int): Boolean {
        val hasText = dataProvider.getSelectedMessagesAsString().text.isNotBlank()
        return hasText && mdmAllowsCopying
    }

    /**
     * Forward is offered when the selection holds any of these: non-blank text, a transfer valid
     * for forwarding, a forwardable file-share link, or any file-share thumbnail.
     */
    private fun forwardSelected(state: Int): Boolean {
        val selectedMessages = dataProvider.getSelectedMessagesAsString().text.isNotBlank()
        val selectedFiles = dataProvider.selectedFileTransferMessages.any {
            it.isTransferValidForForwarding()
        }

        val selectedMsgListItems = dataProvider.selectedUIMessages.filterIsInstance(MessageListItemData.CpFileShareMessage::class.java).any {
            it.canBeForwarded
        }

        val selectedMsgListFiles = dataProvider.selectedUIMessages.filterIsInstance(MessageListItemData.CpFileShareThumbnail::class.java).any()
        return selectedMessages || selectedFiles || selectedMsgListItems || selectedMsgListFiles
    }

    private fun highlightConversation() {
        Log.d(TAG, "highlightConversation")
        val convScreen = ConvScreen.SelectConversation(getConversation())
        firePresenterEvent(Events.SELECT_CONVERSATION_IN_LIST, convScreen)
    }

    /**
     * Clears the conversation list selection; onListLoaded uses it for an empty list.
     */
    private fun deselectConversation() {
        Log.d(TAG, "deselectConversation")
        val convScreen = ConvScreen.SelectConversation(null)
        firePresenterEvent(Events.SELECT_CONVERSATION_IN_LIST, convScreen)
    }

    // 0 means that a message can be sent
    val canSendMessage: Boolean
        get() = _canSendMessageFlow.value == 0

    /**
     * Publishes the blocking reason from scope. Branch order is the priority: a locked keyguard
     * wins over account problems, and the first matching account condition decides. Example: an
     * unregistered account in an SMS conversation yields sMSIMPresenceErrorMsg even if SMS is also
     * disabled. XMPP accounts skip the registration and IM presence checks that apply to IM types.
     */
    fun recalculateCanSendMessage() {
        scope.launch {
            val errorResId: Int = when {
                systemServices.keyguardManager.isKeyguardLocked -> {
                    R.string.tCallQuickResponsesErrorHint
                }

                else -> {
                    val account = account
                    when {
                        // With no account, the result is the disabled-account text when a
                        // conversation is loaded and 0 otherwise.
                        account == null -> when (getConversation() != null) {
                             true -> R.string.tIMAccountIsDisabled
                             false -> 0
                        }

                        account.state != ERegistrationState.Registered && isSmsType -> sMSIMPresenceErrorMsg

                        account.state != ERegistrationState.Registered && isImType
                                && account.type != EAccountType.Xmpp
                        -> R.string.tIMAccountIsDisabled

                        isImType && account.type != EAccountType.Xmpp
                                && !account.getBool(EAccountSetting.IsIMPresence)
                        -> R.string.tIMAndPresenceDisabledForThisAccount

                        isSmsType && !account.getBool(EAccountSetting.IsSMS)
                        -> R.string.tSmsDisabledForThisAccount

                        chatRoom?.kind == ChatRoom.Kind.ChatRoom && chatRoom?.isOffline == true
                        -> R.string.tUserLeftChatRoom

                        chatRoom?.kind == ChatRoom.Kind.GroupChat && chatRoom?.isOffline == true
                        -> R.string.tBuddiesGroupChatNotCapable

                        else -> 0
                    }
                }
            }
            _canSendMessageFlow.emit(errorResId)
        }
    }

    /**
     * Empty when nothing is loaded. A room's account id wins over the one-on-one id.
     */
    fun getAccountUserAtDomain(): String {
        return when {
            chatRoom != null -> {
                chatRoom!!.accountId
            }

            imConversationData != null -> {
                imConversationData!!.accountId
            }

            else -> {
                ""
            }
        }
    }

    /**
     * Recomputed on each read. A room looks up an XMPP account by user@domain. A one-on-one
     * conversation uses the account type derived from its data. The result is null if nothing is
     * loaded or nothing matches.
     */
    val account: Account? get() {

        return when {
            chatRoom != null -> {
                accounts.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(
                    chatRoom!!.accountId, EAccountType.Xmpp))
            }

            imConversationData != null -> {
                accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(
                    imConversationData!!.accountId, getAccountType(imConversationData!!)))
            }

            else -> {
                null
            }
        }
    }

    /**
     * Drafts are keyed by conversationId. Without a loaded conversation, nothing is read here or
     * stored by setLastUnsentMessage.
     */
    fun getLastUnsentMessage(): Editable? {
        val conversationId = conversationId
        return if (conversationId == null) null
        else drafts.retrieve(conversationId)
    }

    /**
     * Storing null is how deleteConversation drops the draft.
     */
    fun setLastUnsentMessage(lastUnsentMessage: Editable?) {
        val conversationId = conversationId
        if (conversationId != null) {
            drafts.store(conversationId, lastUnsentMessage)
        }
    }

    /**
     * Does nothing when there is no conversation or no matching account.
     */
    fun sendTypingNotification(typing: Boolean) {
        if (getConversation() != null) {
            val account = account ?: return
            chatApi.setComposingMessage(
                conv = getConversation()!!,
                account = account, state = typing,
            )
        }
    }

    /**
     * Compares against id, which is -1 when nothing is loaded.
     */
    fun isSameId(bundle: Bundle): Boolean {
        return bundle.containsKey("CONVERSATION_ID")
                && bundle.getLong("CONVERSATION_ID") == id
    }

    /**
     * Needs a registered account. A group chat accepts more while members other than self plus
     * invited stay under 10 and the room is active: 6 + 3 = 9 allows more, 7 + 3 = 10 does not.
     * Collab and ChatRoom kinds refuse. One-on-one XMPP asks chatApi whether the participant
     * supports group chat. Other kinds refuse.
     */
    fun canAddMoreParticipants(): Boolean {
        val account = account ?: return false

        if (account.state != ERegistrationState.Registered) {
            return false
        }

        if (chatRoom != null) {
            return when (chatRoom!!.kind) {
                ChatRoom.Kind.Collab, ChatRoom.Kind.ChatRoom -> false

                ChatRoom.Kind.GroupChat -> chatRoom!!.members.removeSelf().plus(chatRoom!!.invited).size < 10
                    && chatRoom?.state == ChatRoomState.ACTIVE
            }

        } else if (imConversationData != null) {
            return when (imConversationData?.kind) {
                ImConversationData.Kind.Xmpp ->
                    chatApi.isGroupChatCapable(imConversationData?.participants ?: "")

                ImConversationData.Kind.Sip,
                    ImConversationData.Kind.SmsApi, ImConversationData.Kind.Sms,  null -> false
            }
        }
        return false
    }

    /**
     * Needs an active SIP account and a one-on-one conversation. XMPP needs a buddy whose vCard
     * has a softphone or phone number. SMS needs exactly one participant. SIP and SMS API always
     * qualify.
     */
    open fun canCall(): Boolean {
        if (accounts.getAccounts(AccountsFilter.ACTIVE_SIP).isEmpty()) return false

        if (chatRoom != null) return false

        val imConversationData = imConversationData ?: return false
        return when (imConversationData.kind) {
            ImConversationData.Kind.Xmpp -> {
                val buddy = imConversationData.participants?.let { buddies.getBuddyByNewKey(it) }
                if (buddy != null) {
                    val vCard = (buddy as XmppBuddy).vCard
                    if (vCard.softphone.isNotEmpty() || vCard.phoneList.isNotEmpty()) return true
                }
                false
            }
            ImConversationData.Kind.SmsApi -> true
            ImConversationData.Kind.Sms -> {
                ParticipantsSet(imConversationData.participants).size == 1
            }
            ImConversationData.Kind.Sip -> true
        }
    }

    /**
     * Needs collaboration available, a host conference link configured, and a room that is not
     * offline. One-on-one conversations pass the last check.
     */
    fun getStartConferenceMenuItemVisible(): Boolean {
        return collaborationController.isCollabAvailable()
            && !settings.getStr(ESetting.CollabHostConferenceLink).isNullOrEmpty()
            && (chatRoom == null || !chatRoom!!.isOffline)
    }

    /**
     * Adds to the start-conference conditions a live conference in which the current user is
     * moderator.
     */
    fun getInviteToCurrentConferenceMenuItemVisible(): Boolean {
        return collaborationController.isCollabAvailable()
            && !settings.getStr(ESetting.CollabHostConferenceLink).isNullOrEmpty()
            && collaborationController.isConferenceLive
            && ParticipantManager.isCurrentUserModerator()
            && (chatRoom == null || !chatRoom!!.isOffline)
    }

    /**
     * Needs an account. Chat rooms and group chats qualify, collab does not. XMPP always
     * qualifies. SMS kinds follow the account's SMS setting and SIP its IM presence setting.
     */
    fun getQuickResponsesMenuItemVisible(): Boolean {
        val account = account ?: return false

        if (chatRoom != null) {
            return when (chatRoom!!.kind) {
                ChatRoom.Kind.ChatRoom, ChatRoom.Kind.GroupChat -> true
                ChatRoom.Kind.Collab -> false
            }
        } else if (imConversationData != null) {
            return when (imConversationData?.kind) {
                ImConversationData.Kind.Xmpp -> true
                ImConversationData.Kind.SmsApi, ImConversationData.Kind.Sms -> account.getBool(EAccountSetting.IsSMS)
                ImConversationData.Kind.Sip -> account.getBool(EAccountSetting.IsIMPresence)
                null -> false
            }
        }
        return false
    }

    /**
     * Emits true when nothing is loaded or the conversation has an imDataId. It is computed off
     * the main thread and emitted only on change.
     */
    fun isDeleteConversationMenuItemVisible(): Flow<Boolean> {
        return conversationStateFlow.map { conversation ->
            if (conversation == null) return@map true

            return@map conversation.imDataId != null
        }
        .flowOn(Dispatchers.Default)
        .distinctUntilChanged()
    }

    fun isDeleteSelectedMessagesVisible() : Boolean
    {
         return  imConversationData != null
    }

    /**
     * Only the owner of an active multi-user room can delete it.
     */
    fun isDeleteChatRoomMenuItemVisible(): Boolean {
        if (chatRoom?.kind == ChatRoom.Kind.ChatRoom
            && chatApi.chatRoomApi.isChatRoomActive(chatRoom!!.chatKey)
            && chatRoom?.isUserOwner == true
        ) {
            return true
        }
        return false
    }

    /**
     * An active room is left by non-owners. An offline room can be left by anyone, owner included.
     */
    fun isLeaveRoomMenuItemVisible(): Boolean {
        if (chatRoom?.kind == ChatRoom.Kind.ChatRoom
            && chatApi.chatRoomApi.isChatRoomActive(chatRoom!!.chatKey)
            && chatRoom?.isUserOwner == false
         ) {
            return true
        }
        if (chatRoom?.kind == ChatRoom.Kind.ChatRoom && chatRoom?.isOffline == true ) {
            return true
        }
        return false
    }

    //region Conversation actions
    open fun canSaveBuddy(): Boolean {
        // Only one-on-one Xmpp or Sip conversations whose participant is not yet a buddy qualify.
        // Xmpp needs its XMPP account registered. Sip also needs IM presence enabled on the SIP
        // account.
        when {
            chatRoom != null -> return false
            imConversationData == null -> return false

            imConversationData!!.kind == ImConversationData.Kind.Xmpp -> {
                val buddy : Buddy? = imConversationData!!.participants?.let { buddies.getBuddyByNewKey(it)  }
                return buddy == null && accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData!!.accountId, EAccountType.Xmpp))?.state == ERegistrationState.Registered
            }

            imConversationData!!.kind == ImConversationData.Kind.Sip -> {
                val buddy : Buddy? = imConversationData!!.participants?.let { buddies.getBuddyByNewKey(it)  }
                val account = accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData!!.accountId, EAccountType.Sip))
                return buddy == null && account != null && account.state == ERegistrationState.Registered &&
                        account.getBool(EAccountSetting.IsIMPresence)
            }
        }
        return false
    }
    /**
     * An XMPP account with own presence offline is refused with a toast. So is an empty
     * participant set. SIP participants open the contact editor in add mode with the remote
     * address. XMPP participants open the add-buddy screen with the address and account.
     */
    open fun handleSaveBuddy() {
        if( ownPresenceManager.presence.isStatusOffline && account?.type == EAccountType.Xmpp )
        {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBuddyAddUnabledWhenOffline))
            return
        }
        if (participantsSet.isEmpty()) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tAddXMPPBuddyFailure))
            return
        }
        val pc = participantsSet.first() as Participant?
        if (pc == null) {
            return
        }
        val b = Bundle()
        account?.let {
            b.putString(ContactEditPresenter.KEY_ACCOUNT_IDENTIFIER, it.identifier )
        }
        if (pc.type == EAccountType.Sip) {
            b.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
            b.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.BUDDIES)
            b.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, pc.remoteAddress)
            b.putInt(ContactEditPresenter.KEY_PHONE_TYPE, -999)
            b.putString(ContactEditPresenter.KEY_DISPLAY_NAME, imConversationData?.displayName)
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, b)
        } else if (pc.type == EAccountType.Xmpp) {
            b.putString("KEY_REMOTE_ADDRESS", pc.remoteAddress)
            account?.let {
                b.putString("KEY_ACCOUNT_IDENTIFIER", it.identifier )
            }
            firePresenterEvent(Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, b)
        }
    }

    /**
     * An SMS conversation with exactly one participant that no contact matched.
     */
    fun canSaveContact(): Boolean {
        return isSmsType && contact == null && participantsSet.size == 1
    }

    fun canAddToExisting(): Boolean {
        // Limited to SIP and SMS types, and one of the save paths must apply.
        return (type == ChatType.SIP || type == ChatType.SMS) && (canSaveBuddy() || canSaveContact())
    }

    /**
     * Only SMS types act: opens the contact editor in add mode with the participant's number.
     */
    fun handleSaveContact() {
        val participants = imConversationData?.participants ?: return
        val participant = Participant(participants)
        when {
            isSmsType -> {
                val b = Bundle(4)
                b.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
                b.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.CONTACTS)
                b.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, participant.numberForContact)
                b.putInt(ContactEditPresenter.KEY_PHONE_TYPE, 2)
                firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, b)
            }
        }
    }

    /**
     * Only SIP participants act: opens the given contact in edit mode with the participant's
     * address. The account comes from the participant's own account field.
     */
    fun handleAddToExisting(contactId: String) {
        val participants = imConversationData?.participants ?: return
        val participant = Participant(participants)
        when {
            participant.type == EAccountType.Sip -> {
                val b = Bundle(7)
                val account = accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(participant.account, EAccountType.Sip))
                account?.let { b.putString(ContactEditPresenter.KEY_ACCOUNT_IDENTIFIER, it.identifier ) }
                b.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
                b.putString("CONTACT_ID", contactId)
                b.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.BUDDIES)
                b.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, participant.remoteAddress)
                b.putInt(ContactEditPresenter.KEY_PHONE_TYPE, -999)
                firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, b)
            }
        }
    }

    /**
     * Null for group chats and chat rooms. IM types use the known buddy. Other types use the
     * contact found by onInitBundleParsed, if any.
     */
    open fun getBundleForContactDisplay(): Bundle? {
        if (chatRoom?.kind == ChatRoom.Kind.GroupChat || isChatRoom) {
            return null
        } else if (isImType) {
            val buddy = buddyIfAvailable
            return buddy?.let { getBundleForContactDisplay(it) }
        } else contact?.let { res -> return getBundleForContactDisplay(res) }
        return null
    }

    /**
     * A SIP buddy opens its Android contact and an XMPP buddy passes its key. Other buddy types
     * are logged and get an empty bundle.
     */
    private fun getBundleForContactDisplay(buddy: Buddy): Bundle {
        if (buddy is SipBuddy) {
            return ContactDisplayScreen.bundleForAndroidContact(buddy.contact);
        }
        if (buddy is XmppBuddy) {
            val b = Bundle()
            b.putString("XmppBuddyDisplayPresenter.KEY_BUDDY_ID", buddy.buddyKey)
            return b
        }
        Log.bug("ConvPresenter", "Buddy..? $buddy");
        return Bundle()
    }

    /**
     * Voicemail results cannot be displayed, so they are logged and get a bundle for an empty
     * contact.
     */
    private fun getBundleForContactDisplay(contact: FindContactResult): Bundle {
        return when (contact) {
            is FindContactResult.Xmpp -> getBundleForContactDisplay(contact.getBuddy())
            is FindContactResult.VoiceMail -> {
                Log.bug("ConvPresenter", "Can't display voice mail.");
                return ContactDisplayScreen.bundleForAndroidContact("");
            }
            is FindContactResult.LocalContact -> ContactDisplayScreen.bundleForAndroidContact(contact.getContact())
            is FindContactResult.Ldap -> ContactDisplayScreen.bundleForLdapContact(contact.getLdapContact())
            is FindContactResult.Genband -> ContactDisplayScreen.bundleForGenbandContact(contact.getFriendDataObject().uniqueIdentifier ?: "")
        }
    }

    /**
     * A fresh copy on each read, so callers may change it without touching participantsSet.
     */
    val participantList: ArrayList<String>
        get() = ArrayList(participantsSet.setOfBuddyKeys)
    //endregion

    //region Call actions
    fun call() {
        // Checks in order: provisioning login (only when the feature is on), then canCall, then
        // the call limit. With MaxCallsAllowed 2 and 2 calls up, the limit toast shows. canCall
        // already refuses chat rooms.
        if (settings.getBool(ESetting.FeatureProvisioning) && provisioning.getLoginState() != EProvisioningState.LoggedIn) {
            Log.w("ConvPresenter", "call - Trying to call when logged out");
            return;
        }

        if (!canCall()) {
            Log.w("ConvPresenter", "call - Trying to call with no registered accounts");
            return;
        }

        if (phoneCtrl.callCount >= settings.getInt(ESetting.MaxCallsAllowed)) {
            firePresenterEvent(Events.SHOW_MAX_CALLS_REACHED_TOAST);
            return;
        }

        when {
            imConversationData?.kind == ImConversationData.Kind.Sip || imConversationData?.kind == ImConversationData.Kind.Sms || imConversationData?.kind == ImConversationData.Kind.SmsApi -> {
                callInSipOrSmsConversation();
            }
            imConversationData?.kind == ImConversationData.Kind.Xmpp -> callXmppBuddy()
        }
    }

    /**
     * Calls the first participant's address. An SMS API conversation always uses the primary
     * account; otherwise the conversation's account is used, falling back to the primary. With no
     * account nothing happens. A failed call reports phoneCtrl.lastError, when present, as
     * ON_IM_ERROR.
     */
    open fun callInSipOrSmsConversation() {
        val participant = participantsSet.firstParticipantKey
        if (TextUtils.isEmpty(participant)) {
            return
        }
        val sipNumber = BuddyKeyUtils.getImAdressFromNewBuddyKey(participant)
        val name = getConversationTitle()

        var account = this.account
        if (type == ChatType.SMS_API) {
            account = accounts.getPrimaryAccount()
        }

        if(account == null) {
            account = accounts.getPrimaryAccount()
        }

        if(account == null) {
            return
        }

        if (!phoneCtrl.call(sipNumber, account, name, CallData.ECallType.Generic, "im")) {
            phoneCtrl.lastError?.let {
                firePresenterEvent(Events.ON_IM_ERROR, it)
            }
        }
    }
    /**
     * With no numbers it only logs. A single number is dialled at once. Several numbers open the
     * chooser, which leads back to callXmppNumber.
     */
    private fun callXmppBuddy() {
        val buddy = buddyIfAvailable
        if (buddy == null) {
            Log.bug("ConvPresenter", "Buddy not found."); return
        }
        val xmppBuddy = buddy as? XmppBuddy
        if (xmppBuddy == null) {
            Log.bug("ConvPresenter", "Not an XMPP buddy."); return
        }
        val numbers = ChooseNumberOfBuddyPresenter.getNumbers(xmppBuddy)
        if (numbers.isEmpty()) {
            Log.e("ConvPresenter", "callXmppBuddy - unexpected case: xmpp buddy has no phone numbers");
        } else if (numbers.size == 1) {
            callXmppNumber(numbers[0]);
        } else if (numbers.size > 1) {
            firePresenterEvent(Events.SHOW_XMPP_NUMBER_CHOOSER, xmppBuddy);
        }
    }

    /**
     * Uses the primary account and the buddy's display name, or an empty name when the participant
     * is not an XMPP buddy.
     */
    fun callXmppNumber(number: String?) {
        val buddy = buddyIfAvailable
        val xmppBuddy = if (buddy is XmppBuddy) buddy else null
        val displayName = xmppBuddy?.formattedNames?.getNameForDisplay() ?: ""
        phoneCtrl.call(number, accounts.getPrimaryAccount(), displayName, "im")
    }

    //endregion
    fun validateConversation() {
        // Stays only when the matching setting is on. An XMPP or SIP conversation, or any room,
        // leaves when ImPresence is off. An SMS conversation leaves when Sms is off.
        if (!isImType && chatRoom == null || settings.getBool(ESetting.ImPresence)) {
            if (isSmsType && !settings.getBool(ESetting.Sms)) {
                cleanAndGoUp()
            }
        } else {
            cleanAndGoUp()
        }
    }

    /**
     * Besides deleting the selected messages, rejects the file transfers in the current selection.
     */
    fun deleteSelectedMessages() {
        dataProvider.deleteSelectedMessages()
        for (fileTransferMessage in dataProvider.selectedFileTransferMessages) {
            fileTransfer.rejectMessage(fileTransferMessage.instantMessageData!!)
        }

        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesDeleteSuccess));
    }

    /**
     * Removes the row by database id, then rejects the transfer if the stored message is a file
     * transfer.
     */
    fun deleteSelectedMessage(id: Long?) {
        if (id == null) {
            Log.bug("ConvPresenter", "Id us null")
            return
        }
        dataProvider.deleteMessageWithDbId(id);

        // Reject the transfer if the message is a file transfer.
        val m = imData.getMessageById(id)
        val fileTransferMessage = m?.takeIf(InstantMessageData::isTransfer)
        if (fileTransferMessage != null) {
            fileTransfer.rejectMessage(fileTransferMessage);
        }

        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessageDeleteSuccess));
    }



    /**
     * Done through offloadLightWork. A message with no text for that id produces the copy-failed
     * toast instead.
     */
    fun copySelectedMessages(id: Long) {
        offloadLightWork {
            val selectedMessageAsString = dataProvider.getSelectedMessageAsString(id)
            if (selectedMessageAsString != null) {
                firePresenterEvent(Events.SEND_SINGLE_MESSAGE_TO_CLIPBOARD, selectedMessageAsString)
            } else {
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tFailedToCopyMessageClipboard))
            }
        }
    }

    /**
     * Stops the composing indication to the participants first. A negative delete result shows the
     * error toast; success shows the success toast. Both toasts go through uiThread.
     */
    fun handleDeleteConversation() {
        offloadLightWork ( presenter@{
            if (!TextUtils.isEmpty(imConversationData?.participants)) {
                phoneCtrl.imIsComposing(imConversationData?.participants as String, ESipimIsComposing.Stop)
            }
            if (imData.deleteConversation(imConversationData) < 0) {
                uiThread { firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesDeleteError)) }
                return@presenter
            }

            uiThread { firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesDeleteSuccess)) }
        })
    }



    // Removes the conversation and its chat room, then leaves the screen
    fun deleteConversation() {
        // Typing stop and draft removal come first because both need the loaded conversation,
        // which cleanAndGoUp clears. Room deletion runs asynchronously.
        sendTypingNotification(false)
        setLastUnsentMessage(null)
        imConversationData?.let { imData.removeConversation(it) }
        chatRoom?.let { chatApi.chatRoomApi.deleteRoomAsync(it) }
        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSessionDeleted))
        cleanAndGoUp()
    }

    /**
     * A thumbnail is always forwarded as its link text. A file-share link is forwarded only if
     * canBeForwarded. Any other message forwards its file when the transfer is valid for
     * forwarding, and otherwise its raw text.
     */
    fun forwardMessageAtPosition(buddyList: Collection<Buddy>, id: Long) {
        val message = dataProvider.getMessageWithId(id) ?: return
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

    /**
     * The toasts only warn about items that cannot be forwarded. The rest is still forwarded.
     */
    fun forwardSelectedMessages(buddyList: Collection<Buddy>) {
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

        // Text, invites and links are gathered on the IM executor. Thumbnails and forwardable
        // links are merged and sorted by time, so they are sent in time order.
        imExecutorService.execute {
            val inputText = dataProvider.selectedMessagesAsStringThatCanBeSharedTogetherAsOneMessage.text
            val invites = dataProvider.selectedConferenceInvitesMessages.mapNotNull { it.conversationMessage?.text }
            val fileShareLinksText = (cpFileShareThumbnails + cpFileShareLinks.filter { it.canBeForwarded })
                .sortedBy { it.time }
                .mapNotNull { it.conversationMessage?.text }
            forwardSelectedMessagesTo(buddyList, inputText, selectedFiles, invites, fileShareLinksText)
        }
    }

    /**
     * Builds a bundle with the keys onInitBundleParsed reads and sends it to the view as
     * FORWARD_MESSAGES. Any buddy without a registered account aborts the whole forward with a
     * toast.
     */
    private fun forwardSelectedMessagesTo(
        buddyList: Collection<Buddy>,
        message: String,
        files: List<FileInfo>,
        invites: List<String>,
        cpFileShareLinks: List<String>,
        isOutgoingImage: Boolean = false
    ) {
        offloadLightWork {
            var messageToSend = message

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

                // Text over 1000 characters is cut to 1000 (e.g. 1200 becomes 1000) with a toast.
                // Blank text adds no INPUT_TEXT.
                if (messageToSend.length > 1000) {
                    messageToSend = SdkStringCutter.truncate(messageToSend, 1000)
                    firePresenterEvent(Events.SHOW_TOAST, R.string.tMaximumLengthOfMessageReached)
                }

                if (messageToSend.isNotBlank()) {
                    putString("INPUT_TEXT", messageToSend)
                }

                // Several buddies need a group chat first. The bundle gains CHAT_ROOM and is fired
                // only on success; a timeout or error only toasts.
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
                    // One buddy: the chat type follows the buddy key's account type, SIP or SMS
                    // API, with anything else treated as XMPP.
                    val buddyType = Participant(buddyList.first().buddyKey).type
                    val imType = when (buddyType) {
                        EAccountType.Sip -> ChatType.SIP
                        EAccountType.SmsApi -> ChatType.SMS_API
                        else -> ChatType.XMPP
                    }
                    putInt("CONVERSATION_TYPE", imType.typeId)
                    firePresenterEvent(Events.FORWARD_MESSAGES, this)
                }
            }
        }
    }

    /**
     * SIP buddies need a registered account for their server and XMPP buddies a registered
     * account. Other types pass.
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


    /**
     * Forwards one message's text. An id with no text does nothing.
     */
    fun forwardSMSMessageTo(numbers: ArrayList<PhoneNumber>, id: Long) {
        val message = dataProvider.getSelectedMessageAsString(id)
        if (message != null) {
            forwardSMSTo(numbers, message)
        }
    }

    fun forwardSelectedSMSMessagesTo(numbers: java.util.ArrayList<PhoneNumber>) {
        val message = dataProvider.getSelectedMessagesAsString()
        forwardSMSTo(numbers, message.text)
    }

    /**
     * Requires exactly one active SMS account. With none or several, the selection clears and a
     * toast explains. The conversation type follows that account, SMS API or SMS.
     */
    private fun forwardSMSTo(
        rawSMSNumbers: java.util.ArrayList<PhoneNumber>,
        message: String,
    ) {
        offloadLightWork {
            val activeSmsAccounts = accounts.getAccounts(AccountsFilter.ACTIVE_SMS)
            val account = if (activeSmsAccounts.size == 1) activeSmsAccounts[0] else null
            if (account == null) {
                firePresenterEvent(Events.CLEAR_SELECTION)
                firePresenterEvent(
                    Events.SHOW_TOAST,
                    getString(R.string.tNoActiveSmsAccount)
                )
            } else {
                val args = Bundle()
                if (account.type == EAccountType.SmsApi) {
                    args.putInt(KEY_CONVERSATION_TYPE, ChatType.SMS_API.typeId)
                } else {
                    args.putInt(KEY_CONVERSATION_TYPE, ChatType.SMS.typeId)
                }
                args.putString(KEY_CHAT_ACCOUNT_IDENTIFIER, account.identifier)
                args.putParcelableArrayList(
                    "RAW_SMS_NUMBERS",
                    rawSMSNumbers
                )
                args.putString("INPUT_TEXT", message)
                firePresenterEvent(Events.FORWARD_MESSAGES, args)
            }
        }
    }

    /**
     * Refused with a toast when canAddMoreParticipants is false. An existing group chat adds the
     * buddies' JIDs directly, but only for the PCR group chat type. Otherwise a new group chat of
     * the new buddies plus the current participants is created and opened through
     * START_CONVERSATION.
     */
    fun addParticipants(buddyList: Collection<XmppBuddy>) {
        if (!canAddMoreParticipants()) {
            firePresenterEvent(Events.SHOW_TOAST, R.string.tAddParticipantFailed)
            return
        }
        if (chatRoom?.kind == ChatRoom.Kind.GroupChat) {
            if (chatRoom?.type == ChatType.PCR_GROUPCHAT.typeId) {
                val toAdd = buddyList.map { it.key.jid }
                if (!chatApi.chatRoomApi.addParticipantsToGroupChat(chatRoom!!, toAdd)) {
                    firePresenterEvent(Events.SHOW_TOAST, R.string.tSomethingWrongTryAgain)
                }
            }
        } else {
            addParticipantsDisposable?.dispose()
            addParticipantsDisposable = chatApi.chatRoomApi.createGroupChat(buddyList.map { it.buddyKey } + participantsSet.map{ it.key } )
                .subscribe({ result ->
                    when (result) {
                        is ChatRoomApiImpl.StartNewGroupChatResult.Success -> {
                            val args = Bundle()
                            args.putLong("CHAT_ROOM", result.chatRoom.id)
                            firePresenterEvent(Events.START_CONVERSATION, args)
                        }
                        is ChatRoomApiImpl.StartNewGroupChatResult.Error -> toaster.toastLongWhenInForeground(result.message)
                        ChatRoomApiImpl.StartNewGroupChatResult.Timeout -> toaster.toastLongWhenInForeground(getString(R.string.tOperationHasTimedOut))
                    }
                }, { Log.fail(TAG, it) })
        }

    }

    /**
     * XMPP one-on-one only, with a registered account that has remote sync enabled.
     */
    fun remoteSyncEnabled(): Boolean {
        return imConversationData?.type == ChatType.XMPP.typeId && account?.state == ERegistrationState.Registered && (account?.getBool(EAccountSetting.RemoteSyncEnabled) == true)
    }

    /**
     * clean() drops the conversation and its subscriptions before GO_UP.
     */
    private fun cleanAndGoUp() {
        // release data
        mConversationTitle = ""
        clean()
        // go up
        Log.getCallerStackStr(20)
        firePresenterEvent(Events.GO_UP)
    }

    private fun ownerSettingsChanged() {
        cleanAndGoUp()
    }

    private fun settingsChanged(changedSettings: Set<ESetting>) {
        if (changedSettings.contains(ESetting.ImPresence)) {
            if (!settings.getBool(ESetting.ImPresence)) {
                if (chatRoom != null) {
                    firePresenterEvent(Events.GO_UP)
                } else if (imConversationData != null) {
                    val kinds = setOf(ImConversationData.Kind.Xmpp, ImConversationData.Kind.Sip)
                    if (kinds.contains(imConversationData!!.kind)) {
                        firePresenterEvent(Events.GO_UP)
                    }
                }
            }
        }
        if (changedSettings.contains(ESetting.Sms) && !settings.getBool(ESetting.Sms)) {
            if (imConversationData != null) {
                val kinds = setOf(ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi)
                if (kinds.contains(imConversationData!!.kind)) {
                    firePresenterEvent(Events.GO_UP)
                }
            }
        }
    }

    /**
     * Toasts only for failures in this one-on-one conversation, as the delivery-failed text
     * followed by code and status text, e.g. ": 404 - Not Found".
     */
    private fun onChatDeliveryFailed(responseCode: SipResponseCode, statusText: String?, buddyId: ConversationId.OneOnOneId) {
        if (conversationId == buddyId) {
            firePresenterEvent(Events.SHOW_TOAST, "${getString(R.string.tMessageDeliveryFailed)}: ${responseCode.code} - $statusText")
        }
    }

    /**
     * Presence changes of non-participants are ignored.
     */
    private fun handleBuddyPresenceChanged(buddy: Buddy) {
        if (participantsSet.containtsBuddyKey(buddy.buddyKey)) {
            firePresenterEvent(Events.UPDATE_ACTION_BAR)
            buddiesChangeProcessor.onNext(GenericSignal)

        }
    }

    /**
     * Any added, removed or updated account equal to this conversation's account raises
     * CHAT_STATE_CHANGED.
     */
    private fun onAccountsChanged(changes: AccountsChangeInfo) {
        val allChangedAccounts = changes.addedAccounts + changes.removedAccounts + changes.updatedAccounts
        if (account != null && allChangedAccounts.contains(account)) {
            firePresenterEvent(Events.CHAT_STATE_CHANGED)
        }
    }

    /**
     * Builds the "To" line with one rounded chip per participant, named by the matched contact or
     * else the participant's own name. Chips are inactive-coloured for offline participants, and
     * for all participants when a PCR group chat is not active.
     */
    fun getParticipantsText(): CharSequence {
        val canShowActive = when (type) {
            ChatType.PCR_GROUPCHAT -> chatRoom?.state == ChatRoomState.ACTIVE
            else -> true
        }
        val builder = SpannableStringBuilder(context.getString(R.string.tTo))
        for (participant in participantsSet.list) {
            val nickname = findContactByNumber(participant.remoteAddress)?.displayName ?: participant.name

            val str = SpannableString(" $nickname ")
            str.setSpan(
                RoundedBackgroundSpan(
                    context,
                    if (participant.isOffline || !canShowActive) R.color.participant_background_inactive_color else R.color.participant_background_active_color,
                    R.color.black
                ), 0, str.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            builder.append("  ").append(str)
        }
        return builder
    }


    /**
     * Rebuilt on each read. Conversation updates and buddy signals are merged, the text is
     * computed on the computation scheduler, and the debounce emits only after 100 ms without a
     * new trigger.
     */
    val participantsTextFlowable: Flowable<CharSequence>
        get() = conversationUpdatedSubject
            .toFlowable(BackpressureStrategy.LATEST)
            .map { GenericSignal }
            .mergeWith(buddiesChangeProcessor)
            .observeOn(Schedulers.computation())
            .map { getParticipantsText() }
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())

    /**
     * For each participant address, the matched contact name or else the nickname from the
     * address, shortened by getShortParticipantList.
     */
    fun getParticipantNames(): String {
        val result = participantsSet.list.map { it.remoteAddress }.map { it to findContactByNumber(it) }.map { if (it.second != null) it.second!!.displayName else Participant.getNickName(it.first) }
        return ParticipantsSet.getShortParticipantList(context, result)
    }

    fun getParticipantName(addr: String): String? {
        val ret = findContactByNumber(addr)
        return if (ret != null) ret.displayName else Participant.getNickName(addr)
    }

    val participantNamesFlowable: Flowable<String>
        get() = conversationUpdatedSubject
            .toFlowable(BackpressureStrategy.LATEST)
            .map { GenericSignal }
            .mergeWith(buddiesChangeProcessor)
            .observeOn(Schedulers.computation())
            .map { getParticipantNames() }
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())


    fun shouldParseHyperlinks(): Boolean = settings.getBool(ESetting.ImHyperlinkPreview)


    /**
     * Prefers the upload service when it is ready for the account. Otherwise it falls back to file
     * transfer, and with neither it only logs.
     */
    fun sendImages(selectedImages: List<FileInfo>) {

        val account = account
        if (account != null && fileUpload.readyToUpload(account)) {
            uploadFiles(selectedImages, true, true)
        } else if (fileTransfer.enabled) {
            sendImagesWithFileTransfer(selectedImages)
        } else {
            Log.bug("ConvPresenter", "Nothing to send with.")
        }
    }

    /**
     * Sends all images as one transfer. Needs a one-on-one conversation. A false result toasts,
     * while success re-selects the conversation.
     */
    private fun sendImagesWithFileTransfer(selectedImages: List<FileInfo>) {
        fileTransfer.sendImagesAsSingleTransfer(
            selectedImages,
            imConversationData!!
        ).subscribeOn(Schedulers.io())
            .subscribe({ result ->

                if (result == false) {
                    firePresenterEvent(Events.SHOW_TOAST, R.string.tSendFileUnable)
                } else {
                    highlightConversation()
                }
            }, { throwable -> Log.fail("ConvPresenter", throwable) }
            )
            .addTo(disposables)
    }

    /**
     * The attachment button needs sending allowed, a conversation that is not collab, chatApi
     * allowing files for this account, and a registered account.
     */
    val paperClipButtonVisible: Boolean
        get() {
            val canSend = canSendMessage
            val account = account

            return (canSend
                    && getConversation() != null
                    && chatRoom?.kind != ChatRoom.Kind.Collab
                    && (account != null && chatApi.canSendAFile(account, getConversation()!!))
                    && account?.state == ERegistrationState.Registered)
        }

    /**
     * Posts the host link in the chat, then starts a conference, or joins the live one.
     */
    fun startHostWithParticipantInvite() {
        sendMessage(settings.getStr(ESetting.CollabHostConferenceLink)!!)

        if (!collaborationController.isConferenceLive) {
            collaborationController.startCollaboration(null, "im")
        } else {
            collaborationController.tryToJoinCollabConference(null, "im")
        }

    }

    fun inviteParticipantToJoinConf() {

        sendMessage(settings.getStr(ESetting.CollabHostConferenceLink)!!)
    }

    /**
     * Same choice as sendImages, for files that are not images.
     */
    fun sendFiles(selectedFiles: List<FileInfo>) {
        val account = account
        if (account != null && fileUpload.readyToUpload(account)) {
            uploadFiles(selectedFiles, false, true)
        } else if (fileTransfer.enabled) {
            sendFilesWithFileTransfer(selectedFiles)
        } else {
            Log.bug("ConvPresenter", "Nothing to send with.")
        }
    }

    private fun sendFilesWithFileTransfer(selectedFiles: List<FileInfo>) {
        fileTransfer.sendFiles(
            selectedFiles,
            imConversationData!!
        ).subscribeOn(Schedulers.io())
            .subscribe({ result ->
                if (!result) {
                    firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSendFileUnable))
                } else {
                    highlightConversation()
                }
            }, { throwable -> Log.fail("ConvPresenter", throwable) }
            ).addTo(disposables)
    }

    /**
     * Acts on the upload result. OK needs nothing more. AccountNotReady toasts. ServiceNotReady
     * falls back to file transfer for all files when allowed and possible, otherwise it toasts.
     */
    private fun uploadFiles(
        selectedFiles: List<FileInfo>,
        isImage: Boolean,
        fallbackToFileTransfer: Boolean
    ) {
        val result = fileUpload.uploadFiles(getConversation()!!, selectedFiles)

        if (result is FileUpload.InitiateUploadResult.OK) {

        } else if (result is FileUpload.InitiateUploadResult.AccountNotReady) {
            toaster.toastLongWhenInBackgroundOrForeground(result.message)
        } else if (result is FileUpload.InitiateUploadResult.ServiceNotReady) {
            if (fallbackToFileTransfer
                && fileTransfer.enabled
                && fileTransfer.canSendAFile(getConversation()!!)
            ) {
                uploadFilesFallBackToFileTransfer(isImage, this, selectedFiles)
            } else {
                toaster.toastLongWhenInBackgroundOrForeground(result.message)
            }
        } else if (result is FileUpload.InitiateUploadResult.FilesFailed) {

            // Files too big for upload are collected and sent via file transfer instead
            val fallbackFiles = ArrayList<FileInfo>()
            // Per failure, a file that is too big goes to the fallback list when file transfer is
            // allowed and can send here. Every other listed failure toasts its reason. Example: 3
            // files with 2 too big and 1 missing give a 2-file transfer and one toast.
            for (fail in result.fails) {
                when (fail.reason) {
                    is FileUpload.InitiateUploadResult.FilesFailed.Fail.Reason.FileDoesNotExist, is FileUpload.InitiateUploadResult.FilesFailed.Fail.Reason.FileTooBig -> {

                        if (fail.reason is FileUpload.InitiateUploadResult.FilesFailed.Fail.Reason.FileTooBig
                            && fallbackToFileTransfer
                            && fileTransfer.enabled
                            && fileTransfer.canSendAFile(getConversation()!!)
                        ) {

                            fallbackFiles.add(fail.filePath)
                        } else {

                            toaster.toastLongWhenInBackgroundOrForeground(fail.reason.message)
                        }
                    }
                }
            }

            if (fallbackToFileTransfer && fileTransfer.enabled && fallbackFiles.any()) {
                uploadFilesFallBackToFileTransfer(isImage, this, fallbackFiles)
            }
        }
    }

    /**
     * Picks the image or file transfer path for the fallback files.
     */
    private fun uploadFilesFallBackToFileTransfer(
        isImage: Boolean,
        presenter: ConvPresenter,
        files: List<FileInfo>
    ) {
        if (isImage) {
            presenter.sendImagesWithFileTransfer(files)
        } else {
            presenter.sendFilesWithFileTransfer(files)
        }
    }

    /**
     * An empty list deselects a one-on-one conversation in the list. Rooms stay selected.
     */
    internal fun onListLoaded(size: Int) {
        Log.d("ConvPresenter", "onListLoaded size $size")
        if (size == 0) {
            if (!isChatRoom) {
                deselectConversation()
            }
        }
    }

    /**
     * Shown for created rooms (creationTime above 0) of kind ChatRoom that are not public.
     */
    val privateChatRoomIconIsVisible: Flowable<Boolean>
        get() {
            return conversationUpdatedSubject
                .toFlowable(BackpressureStrategy.LATEST)
                .observeOn(Schedulers.computation())
                .map { conversation ->
                    when (conversation) {
                        is Conversation.OneOnOne -> false
                        is Conversation.ChatRoom -> {
                            conversation.entity.creationTime > 0
                                    && conversation.entity.kind == ChatRoom.Kind.ChatRoom
                                    && !conversation.entity.publicRoom
                        }
                    }
                }
        }

    /**
     * Sends the selected text to the view for the clipboard, via offloadLightWork.
     */
    fun prepareSelectedMessagesForCopying() {
        offloadLightWork {
            val textToCopy = dataProvider.getSelectedMessagesAsString()
            firePresenterEvent(Events.SEND_TO_CLIPBOARD, textToCopy)
        }
    }

    /**
     * Where the write permission is needed, granting it accepts the incoming file and denying it rejects
     * the file, so the transfer never stays pending on this choice; elsewhere the file is accepted.
     */
    fun acceptIncomingFileClicked(messageListItemData: MessageListItemData) {
        if (!fileDownloads.needsWriteExternalStoragePermission) acceptFileTransfer(messageListItemData)
        else mLazy.permissionHelper.executeDependingOnPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            { acceptFileTransfer(messageListItemData) },
            { rejectFileTransfer(messageListItemData) },
            132, getString(R.string.tFileWritePermissionRequestExplanation)
        )
    }

    /**
     * The accept and reject calls run on the IM executor, off the caller's thread.
     */
    private fun acceptFileTransfer(messageListItemData: MessageListItemData) {

        imExecutorService.execute { fileTransfer.acceptMessage(messageListItemData.instantMessageData!!) }
    }

    fun retryFileTransfer(messageListItemData: MessageListItemData) {

        fileTransfer.retryTransfer(
            messageListItemData.instantMessageData!!
        )
    }

    fun rejectFileTransfer(messageListItemData: MessageListItemData) {
        imExecutorService.execute { fileTransfer.rejectMessage(messageListItemData.instantMessageData!!) }
    }

    /**
     * Shows a toast only when the retry returns a non-empty error message.
     */
    internal fun retryFileUploadAndToastForError(messageListItemData: MessageListItemData) {

        val errorMessage =
            fileUpload.retryUpload(getConversation()!!, messageListItemData.conversationMessage!!)
        if (!errorMessage.isNullOrEmpty()) {
            toaster.toastLongWhenInForeground(errorMessage)
        }
    }

    fun cancelFileUpload(upload: FileUpload.Upload) {
        fileUpload.cancelUpload(upload.fileTransfer.handle())
    }

    fun cancelDownload(download: FileDownloads.Info) {
        fileDownloads.cancelDownload(download)
    }

    /**
     * The Wi-Fi text shows only when registration is Wi-Fi-only and no Wi-Fi is available;
     * otherwise the general SMS/IM disabled text shows.
     */
    private val sMSIMPresenceErrorMsg: Int
        get() = if (isWifiOnlyRegistration() && noWiFiConnectivity()) R.string.tNotConnectedToWiFi else R.string.tSMSandIMDisabled

    val isActiveRoom: Boolean
        get() = chatRoom?.run { chatApi.chatRoomApi.isChatRoomActive(chatKey) } == true


    fun getBuddyByDisplayName(displayName: String): XmppBuddy? {
        return xmppBuddies.getXmppBuddyByDisplayName(displayName)
    }

    /**
     * A room that is already active just navigates to its stored copy. Otherwise it needs an
     * active account with an SDK XMPP account, then sends the join. It also listens for this JID's
     * RoomNotFound error and for the room being added, which navigates. These listeners stay in
     * disposables until the next clean().
     */
    fun joinRoom(roomInviteJid: String) {
        val roomJid = Jid.fromString(roomInviteJid)
        val localRoom = imData.chatRepo.serverRoomsRepo.get(roomJid)
                ?: LocalRoomInfo("", "", roomJid, null, false, System.currentTimeMillis())


        if(chatApi.chatRoomApi.isChatRoomActive(roomJid)){
            imData.chatRepo.getChatRoomByJid(roomJid)?.let{ chatRoom: ChatRoom ->
                goToChatRoom(chatRoom)
            }
            return
        }

        val currentAccount = account
        if (currentAccount == null || !currentAccount.isActive) {
            firePresenterEvent(Events.SHOW_TOAST, getString(com.lanvino.voip.R.string.tErrorJoiningChatRoom))
            return
        }
        val xmppAccount = currentAccount.sdkXmppAccount ?: return

        chatApi.chatRoomApi.joinRooms(listOf(localRoom), xmppAccount)

        chatApi.chatRoomApi
                .onErrorEventObservable
                .filter { it.chatKey == roomJid }
                .subscribe({ event: ChatRoomErrorEvent ->
                    when (event.type) {
                        ChatRoomErrorType.RoomNotFound -> {
                            firePresenterEvent(Events.SHOW_TOAST, getString(com.lanvino.voip.R.string.tRoomNotAvailable))
                        }
                        else -> {}
                    }
                }, { e -> Log.fail("ConvPresenter", e) })
                .addTo(disposables)

        imData.chatRepo.getOnRoomAddedObservable()
                .flatMapIterable { it }
                .filter { it.chatKey == roomJid }
                .subscribe({ this.goToChatRoom(it) }, { e -> Log.fail("ConvPresenter", e) })
                .addTo(disposables)

    }

    private fun goToChatRoom(chatRoom: ChatRoom) {
        firePresenterEvent(TypedEvent.GoToChatRoom(chatRoom))
    }

    /**
     * Matches the address case-insensitively against SIP buddies' email-style address or XMPP
     * buddies' raw JID. An unknown address toasts. A match builds a start bundle and reuses
     * initConversation.
     */
    fun userWantsToChatWith(address: String) {
        val buddy = buddies.allBuddies
                .find { buddy: Buddy ->
                    when (buddy) {
                        is SipBuddy -> buddy.key.formattedAsEmailAddress
                        is XmppBuddy -> buddy.key.jid.rawValue


                        else -> {
                            Log.bug("ConvPresenter", "Buddy? $buddy")
                            ""
                        }
                    }.equals(address, true)
                }

        if (buddy == null) {
            val errorMessage = getString(com.lanvino.voip.R.string.tAddressNotInBuddyList).format(address)
            firePresenterEvent(Events.SHOW_TOAST, errorMessage)
            return
        }


        when (buddy) {
            is XmppBuddy -> {
                val bundle = Bundle()
                val participants = arrayListOf(BuddyKeyUtils.getNewBuddyKey(buddy))
                bundle.putStringArrayList("BUDDY_IDS", participants)
                bundle.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
                initConversation(bundle)
            }
            is SipBuddy -> {
                val participants = arrayListOf(BuddyKeyUtils.getNewBuddyKey(buddy))
                val b = Bundle()
                b.putInt("CONVERSATION_TYPE", ChatType.SIP.typeId)
                b.putStringArrayList("BUDDY_IDS", participants)
                initConversation(b)
            }
            else -> {
                Log.bug("ConvPresenter", "Unknown buddy type $buddy")
            }
        }
    }

    /**
     * Calls the raw address with no account. A failure toasts the last error's description.
     */
    fun userWantsToAudioCall(address: String) {
        if (!phoneCtrl.call(address, null, address, CallData.ECallType.Generic, "im")) {
            firePresenterEvent(Events.SHOW_TOAST, phoneCtrl.lastError?.description)
        }
    }

    fun userWantsToVideoCall(address: String) {
        if (!phoneCtrl.callVideo(address, null, address, "im")) {
            firePresenterEvent(Events.SHOW_TOAST, phoneCtrl.lastError?.description)
        }
    }


    /**
     * SMS conversations never show the buddy view. Other types need a display bundle.
     */
    open fun canViewBuddy(): Boolean {
        return when (type) {
            ChatType.SMS -> false
            else -> getBundleForContactDisplay() != null
        }
    }


    /**
     * Only single-participant SMS conversations with a matched contact.
     */
    fun canViewContact(): Boolean {
        return (type == ChatType.SMS && participantList.size == 1 && getBundleForContactDisplay() != null)
    }

    /**
     * Rebuilt on each read. Visible for ChatRoom and GroupChat rooms; the next two also need the
     * room online.
     */
    val searchMenuItemVisible: Flowable<Boolean>
        get() = conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST).map { (it is Conversation.ChatRoom) && (it.entity.kind in setOf(ChatRoom.Kind.ChatRoom, ChatRoom.Kind.GroupChat)) }

    val roomSettingsMenuItemVisible: Flowable<Boolean>
        get() = conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST).map { (it is Conversation.ChatRoom) && (it.entity.kind == ChatRoom.Kind.ChatRoom) && (!it.entity.isOffline)}

    val membersMenuItemVisible: Flowable<Boolean>
        get() = conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST).map { (it is Conversation.ChatRoom) && (it.entity.kind in setOf(ChatRoom.Kind.ChatRoom, ChatRoom.Kind.GroupChat)) && (!it.entity.isOffline)}

    /**
     * Shown for group chats and for SMS conversations with more than one participant.
     */
    val isParticipantsContainerVisible: Flowable<Boolean>
        get() = conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST)
                .observeOn(Schedulers.computation())
                .map {
                    when (it) {
                        is Conversation.OneOnOne -> {
                            when (it.entity.kind) {
                                ImConversationData.Kind.Sms -> ParticipantsSet(it.entity.participants).size > 1
                                ImConversationData.Kind.Xmpp -> false
                                ImConversationData.Kind.Sip -> false
                                ImConversationData.Kind.SmsApi -> false
                            }
                        }
                        is Conversation.ChatRoom -> {
                            when (it.entity.kind) {
                                ChatRoom.Kind.Collab, ChatRoom.Kind.ChatRoom -> false
                                ChatRoom.Kind.GroupChat -> true
                            }
                        }
                    }
                }

    /**
     * A room's name wins, then a contact-derived title, then the participant string. The result is
     * empty with nothing loaded.
     */
    private fun getConversationTitle(): String {
        return when {
            chatRoom != null -> chatRoom?.name!!
            mConversationTitle.isNotBlank() -> mConversationTitle
            imConversationData != null -> ParticipantsSet(imConversationData!!.participants).participantsString
            else -> ""
        }
    }

    /**
     * One-on-one data wins. A group chat uses only members, while other rooms combine members,
     * owners and invited; self is removed from room sets. The result is empty with nothing loaded.
     */
    protected val participantsSet: ParticipantsSet get() {
        imConversationData?.let {
            return ParticipantsSet(it.participants)
        }

        chatRoom?.let {
            val roomCopy = it.copy()
            val participants = if (roomCopy.isGroupChat()) {
                roomCopy.members
            } else {
                roomCopy.members + roomCopy.owners + roomCopy.invited
            }

            return ParticipantsSet(participants).removeSelf()
        }
        return ParticipantsSet()
    }

    /**
     * Null for rooms, or when the participant key is not a known buddy.
     */
    val buddyIfAvailable: Buddy? get() = imConversationData?.participants?.let { buddies.getBuddyByNewKey(it) }



    /**
     * Prefers the one-on-one id, then the room id, then -1.
     */
    val id: Long
        get() {
            if (imConversationData != null && imConversationData!!.id != null) {
                return imConversationData!!.id
            }
            return if (chatRoom != null) chatRoom!!.id else -1L
        }

    /**
     * A bundle the initializer rejects leaves the current state untouched and emits true.
     * Otherwise clean() runs at once and the parse result fills both fields, then is pushed to the
     * subject and the StateFlow. A room also gets a subscription that replaces chatRoom whenever a
     * room with the same chat key is updated, and pushes the update again.
     */
    private fun parseFromBundle(bundle: Bundle): Observable<Boolean> {
        if (!chatInitializer.isValid(bundle)) {
            Log.d(TAG, "Bundle not valid.")
            return Observable.just(true)
        }
        clean()
        return chatInitializer.parse(bundle).map { result ->
            Log.d(TAG, "Parsed chat room id ${result.chatRoom?.id}, im id ${result.imConversationData?.id}.")
            imConversationData = result.imConversationData
            chatRoom = result.chatRoom
            getConversation()?.let { conversationUpdatedSubject.onNext(it) }
            scope.launch { conversationStateFlow.emit(getConversation()) }
            // Follow later updates of the parsed room
            chatRoom?.let { room ->
                disposables.add(imData.chatRepo.onRoomUpdatedObservable.subscribe({ rooms ->
                    rooms.filter { it.chatKey == room.chatKey }.forEach { updatedRoom ->
                        Log.d(TAG, "updated  $updatedRoom")
                        chatRoom = updatedRoom
                        getConversation()?.let { conversationUpdatedSubject.onNext(it) }
                        scope.launch { conversationStateFlow.emit(getConversation()) }
                    }
                }, { e -> Log.fail(TAG, e) }))
            }
            result.parsed
        }
    }

    /**
     * After both fields are cleared, the StateFlow receives null, since getConversation has
     * nothing left.
     */
    fun clean() {
        chatRoom = null
        imConversationData = null
        disposables.clear()
        scope.launch { conversationStateFlow.emit(getConversation()) }
    }

    /**
     * A one-on-one id wins over a room id. Null with nothing loaded.
     */
    val conversationId: ConversationId?
        get() = when {
            imConversationData != null -> ConversationId.OneOnOneId(imConversationData!!.id)
            chatRoom != null -> ConversationId.ChatRoomId(chatRoom!!.id)
            else -> null
        }

    fun getConversation(): Conversation? = when {
        imConversationData != null -> Conversation.OneOnOne(imConversationData!!)
        chatRoom != null -> Conversation.ChatRoom(chatRoom!!)
        else -> null
    }

    /**
     * Only plain SMS conversations show the counter, and only changes are emitted.
     */
    val smsCharacterCounterVisible: Flowable<Boolean>
        get() = conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST)
            .observeOn(Schedulers.computation())
            .map {
                when (it) {
                    is Conversation.OneOnOne -> when (it.entity.kind) {
                        ImConversationData.Kind.Xmpp,
                        ImConversationData.Kind.Sip,
                        ImConversationData.Kind.SmsApi -> false
                        ImConversationData.Kind.Sms -> true
                    }
                    is Conversation.ChatRoom -> false
                }
            }
            .distinctUntilChanged()

    /**
     * Starts the download directly when no write permission is needed. Otherwise granting the
     * permission starts it, and denying it only refreshes the list.
     */
    fun startADownload(
        conversationId: ConversationId?,
        conversationMessageId: ConversationMessageId,
        uriString: String,
        fileName: String,
    ) {
        if (fileDownloads.needsWriteExternalStoragePermission) {
            mLazy.permissionHelper.executeDependingOnPermission(
                Permission.WriteExternalStorage.code,
                { fileDownloads.start(conversationId, conversationMessageId, uriString, fileName) },
                { dataProvider.triggerRefresh() },
                1001,
                getString(R.string.tPermissionExternalStorageDownload)
            )
        } else {
            fileDownloads.start(conversationId, conversationMessageId, uriString, fileName)
        }
    }

    /**
     * Needs the feature setting on, an account ready for upload, sending allowed, a room kind
     * other than collab, an upload service that accepts files for this conversation, and a
     * registered account.
     */
    val snapAndSendVisible: Boolean
        get() {
            if (!settings.getBool(ESetting.FeatureSnapAndSend)) return false
            val account = account
            return account != null && fileUpload.readyToUpload(account) &&
                canSendMessage &&
                chatRoom?.kind != ChatRoom.Kind.Collab &&
                getConversation()?.let { fileUpload.canSendAFile(it) } ?: false &&
                this.account?.state == ERegistrationState.Registered
        }

    /**
     * Emits SIGNALED whenever upload readiness, the conversation or the accounts state changes, as
     * a cue to recheck snapAndSendVisible.
     */
    val snapAndSendVisibleSignalStateFlow: Flow<GenericSignal>
        get() = combine(fileUpload.readyToUploadStateFlow, conversationStateFlow, accountsFlowable.stateFlow)
        { _, _, _ -> GenericSignal.SIGNALED }

    /**
     * Each read creates a new temp file in the photos directory and returns its FileProvider Uri.
     * It must be read before the camera starts so that handlePhotoFromCamera finds the file.
     */
    val nextUriForCameraActivity: Uri
        get() {
            fileForCameraActivity = File.createTempFile("photo", ".jpg", photosDirectory.directory)
            return FileProvider.getUriForFile(
                context,
                FileInfo.getFileProviderAuthority(context),
                fileForCameraActivity!!
            )
        }

    /**
     * Copies the photo into the media store, then uploads it as an image with no fallback to file
     * transfer.
     */
    fun handlePhotoFromCamera() {
        val file = fileForCameraActivity
        if (file == null) {
            Log.bug(TAG, "No file for camera activity.")
            return
        }

        val filePath = FileInfo.FilePath(file.absolutePath)
        val filePathList = listOf(filePath)

        MediaStoreStorage.copyPhotoToMediaStore(context, contentResolver, filePath)
        uploadFiles(filePathList, true, false)
    }

}
