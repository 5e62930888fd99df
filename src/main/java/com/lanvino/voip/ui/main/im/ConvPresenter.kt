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
import kotlin.reflect.KFunction

/**
 * Presenter for one conversation screen. Property initializers run top to bottom, so one may only
 * use properties declared above it or the getter-only BriaGraph properties below, which keep no
 * backing field.
 */
open class ConvPresenter : AbstractPresenter() {

    /**
     * A BehaviorSubject replays the latest conversation to late subscribers, and toSerialized lets
     * several threads call onNext safely.
     */
    protected val conversationUpdatedSubject: Subject<Conversation> = BehaviorSubject.create<Conversation>().toSerialized()
    private var forwardToGroupChatDisposable: Disposable? = null

    internal val conversationStateFlow: MutableStateFlow<Conversation?> = MutableStateFlow(null)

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
    }

    /**
     * imData, chatApi and accounts are getters, so they already resolve here even though they are
     * declared further down.
     */
    private val chatInitializer = ChatInitializer(imData, chatApi, accounts)

    /**
     * Starting with a default value gives every new subscriber one signal at once, before any
     * buddy change happens.
     */
    private val buddiesChangeProcessor = BehaviorProcessor.createDefault(GenericSignal)

    val dataProvider =
            InstantMessageDataProvider(context,
                    { getString(it) },
                    DataProviderCallback2(this),
                    DataProviderCallback3(this),
                    DataProviderCallback4(this),
                    DataProviderCallback5(this),
                    DataProviderCallback6(this),
                    imExecutorService, fileUpload, xmppBuddies, accounts, fileDownloads,
                    DataProviderCallback7(this), imData)

    private var mConversationTitle = ""
    private var networkDisposable: Disposable? = null
    private var syncStateDisp: Disposable? = null
    private var conversationUpdateDisp: Disposable? = null
    private var addParticipantsDisposable: Disposable? = null
    private val disposables = CompositeDisposable()

    // Settings whose change requires the action bar to be refreshed
    private val observedSettings: EnumSet<ESetting> = EnumSet.of(ESetting.ImPresence, ESetting.Sms)

    fun initConversation(bundle: Bundle) {
        // Clears the previous title before the new bundle is parsed.
        mConversationTitle = ""

        // Parsing and both callbacks run on the io scheduler, so onBundleParsed and
        // onBundleParseFailed are not called on the main thread.
        parseFromBundle(bundle)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                    { result -> onBundleParsed(bundle, result) },
                    { onBundleParseFailed(it) })
                .addTo(disposables)
    }

    // Copying is not offered while the MDM data leakage policy is enforced
    private val mdmAllowsCopying = !MdmUtils.isDataLeakagePolicyEnforced()

    /**
     * startWith(0) gives an answer before anything is selected, and autoConnect(0) connects right
     * away, so replay(1) always holds the latest value for late subscribers.
     */
    val copySelectedVisibleObservable: Observable<Boolean> = dataProvider.selectedMessageCountObservable
        .startWith(0)
        .observeOn(Schedulers.io())
        .map { isCopySelectedVisible(it) }
        .replay(1)
        .autoConnect(0)

    /**
     * Built the same way as copySelectedVisibleObservable, so a value is ready before any
     * subscriber arrives.
     */
    val forwardSelectedVisibleObservable = dataProvider.selectedMessageCountObservable
        .startWith(0)
        .observeOn(Schedulers.io())
        .map { isForwardSelectedVisible(it) }
        .replay(1)
        .autoConnect(0)

    /**
     * Starts at 0 until a value is pushed.
     */
    private val _canSendMessageFlow = MutableStateFlow(0)

    internal val canSendMessageFlow: StateFlow<Int> = _canSendMessageFlow.asStateFlow()

    private var contact: FindContactResult? = null

    val isSmsType: Boolean
        get() = type.isSMS

    /**
     * A change of settings owner refreshes the whole message list as well as the action bar.
     */
    private val settingsOwnerObserver = ISettingsOwnerObserver {
        dataProvider.notifyDataSetChanged()
        firePresenterEvent(Events.UPDATE_ACTION_BAR)
    }

    /**
     * Changes to settings outside observedSettings are ignored.
     */
    private val settingsObserver = ISettingsObserver { changedSettings ->
        if (changedSettings.any { it in observedSettings }) {
            firePresenterEvent(Events.UPDATE_ACTION_BAR)
        }
    }

    private val mChatApiObserver = IChatApiObserver { code, message, id -> onChatApiResponse(code, message, id) }


    private var lastTimeWhenUserClickResendButton = 0L

    private var lastResendMessageExternalId: String = ""

    /**
     * Channel changes are ignored. Only whole-registration changes of this presenter's own account
     * reach the view.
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
            // Uses equals, so a registration change of any other account fires nothing.
            if (this@ConvPresenter.account == account) {
                firePresenterEvent(Events.CHAT_STATE_CHANGED)
            }
        }
    }

    /**
     * Removals and list updates both signal buddiesChangeProcessor and refresh the action bar.
     * Presence changes are handed to handleBuddyPresenceChanged instead.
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

    private var fileForCameraActivity: File? = null

    /**
     * These getters read BriaGraph on every access and cache nothing.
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
    val isTypingVisible: Observable<Boolean> = conversationUpdatedSubject
        .map { conversationIdOf(it) }
        .distinctUntilChanged()
        .switchMap { composingEventsFor(it) }
        .map { isComposingEventVisible(it) }
        .distinctUntilChanged()
        .debounce(100L, TimeUnit.MILLISECONDS, Schedulers.computation())

    private val imData
        get() = BriaGraph.imData

    private val imExecutorService
        get() = BriaGraph.imExecutorService

    private val xmppBuddies
        get() = BriaGraph.xmppBuddies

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
     * A bound reference to BriaGraph's function, so it can be passed as a value without calling
     * it.
     */
    private val findContactByNumber: KFunction<FindContactResult>
        get() = BriaGraph::findContactByNumber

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
     * Only this class can assign it. While it is null, isChatRoom, isGroupChat and isCollabChat
     * are all false.
     */
    var chatRoom: ChatRoom? = null
        private set

    var imConversationData: ImConversationData? = null
        private set

    /**
     * chatRoom takes precedence over imConversationData, and ChatType.INVALID is returned when
     * neither is set. The chat room's type is converted with toInt before lookup, while the
     * conversation data's type is passed as is.
     */
    val type: ChatType
        get() = chatRoom?.let { ChatType.typeFromInt(it.type.toInt()) }
                ?: imConversationData?.let { ChatType.typeFromInt(it.type) }
                ?: ChatType.INVALID


    val isImType
        get() = type.isIm

    /**
     * A null chatRoom compares unequal to every Kind, so this is false until a room is set.
     */
    val isChatRoom
        get() = chatRoom?.kind == ChatRoom.Kind.ChatRoom

    val isGroupChat
        get() = chatRoom?.kind == ChatRoom.Kind.GroupChat

    val isCollabChat
        get() = chatRoom?.kind == ChatRoom.Kind.Collab

}
