/*
 * Holds the app's long-lived objects as process-wide properties. Many are lateinit, so reading one
 * before it is assigned throws UninitializedPropertyAccessException. application must be set
 * first, because getSettings, getString, the set methods and several computed getters read it.
 * setContacts builds the contacts side and must run before setMessaging, which reads xmppBuddies
 * and, through the notification lookup, findContactByNumber. Notification actions are routed
 * through notificationActionDispatcher, whose factories build a use case from imData, chatApi,
 * notificationMessages and the file transfer objects each time one is requested.
 */
package com.lanvino.common.modules

import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.controller.contacts.local.FindContactByNumber
import com.lanvino.common.fileupload.UseCaseFileDownloadCanceled
import com.lanvino.common.fileupload.UseCaseFileUploadCanceled
import com.lanvino.common.messagingandpresence.*
import com.lanvino.common.notification.NotificationActionDispatcher
import com.lanvino.common.notification.NotificationMessages
import com.lanvino.common.pushtotalk.UseCasePttNotificationDismissed
import io.reactivex.schedulers.Schedulers
import com.counterpath.sdk.SipPhone
import com.lanvino.common.BriaApplication
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.calllog.repository.CallLogRepository
import com.lanvino.common.controller.calllog.repository.PttCallLogRepo
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.CommonNameFormatterHolder
import com.lanvino.common.controller.contacts.ContactNameFormatter
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.genband.GenbandNameFormatterHolder
import com.lanvino.common.controller.contacts.genband.GenbandPhoneModule
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.contacts.local.AndroidContacts
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.feature.AddGpsSipHeader
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.controller.remotedebug.RemoteDebugController
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.startup.MainActivityDependencies
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.theme.Theme
import com.lanvino.common.wizard.WizardManager
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.sns.SnsCommandHandler
import com.lanvino.common.sns.SnsHttpApi
import com.lanvino.common.strettosettings.StrettoSettings
import io.reactivex.Observable
import android.content.ContentResolver
import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.DraftInstantMessages
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.filetransfer.FileDownloads
import com.lanvino.common.controller.im.filetransfer.FileTransfer
import com.lanvino.common.controller.im.filetransfer.FileUpload
import com.lanvino.common.controller.im.storiodb.ImData
import com.lanvino.common.controller.im.storiodb.OwnedImDatabase
import com.lanvino.common.controller.remotesync.XmppSyncUiHelper
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.storage.PhotosDirectory
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The app's object graph: the application and the controllers that come up with it. */
object BriaGraph {
    /**
     * Must be assigned before any other member here is used, because most builders and getters
     * reach the app through it.
     */
    lateinit var application: BriaApplication
    lateinit var controllerAndSipStackInitializer: ControllerAndSipStackInitializer
    lateinit var mainActivityDependencies: MainActivityDependencies
    lateinit var systemServices: SystemServices
    lateinit var networkStateReceiver: NetworkStateReceiver
    lateinit var theme: Theme
    lateinit var sipPhone: SipPhone
    /**
     * Also returned by accountsFlowable and wrapped by each new SipBuddyAccounts.
     */
    lateinit var accounts: Accounts
    lateinit var phoneCtrl: PhoneController
    lateinit var genbandPhoneModule: GenbandPhoneModule
    lateinit var collaborationController: CollaborationController
    lateinit var broadWorksModule: BroadworksModule
    lateinit var backgroundOrForegroundObservable: BackgroundOrForegroundObservable
    lateinit var permissionChecker: PermissionChecker
    lateinit var ownPresenceManager: OwnPresenceManager
    lateinit var addGpsSipHeader: AddGpsSipHeader
    lateinit var remoteDebugController: RemoteDebugController
    lateinit var billingCtrl: BillingCtrl
    lateinit var callLogRepo: CallLogRepository
    lateinit var pttCallLogRepo: PttCallLogRepo
    lateinit var provisioning: Provisioning
    lateinit var snsCommandHandler: SnsCommandHandler
    /** Made at start when the settings configure the notification service's push; null otherwise. */
    var snsHttpApi: SnsHttpApi? = null
    lateinit var strettoSettings: StrettoSettings
    private lateinit var clientConfig: ClientConfig
    private lateinit var wizardManager: WizardManager
    private lateinit var onboardingModule: OnboardingModule
    private lateinit var commonNameFormatterHolder: CommonNameFormatterHolder
    private lateinit var genbandNameFormatterHolder: GenbandNameFormatterHolder
    private lateinit var genbandContactModule: GenbandContactModule
    private lateinit var sipBuddies: SipBuddies
    private lateinit var xmppBuddies: XmppBuddies
    /** The buddies of the SIP and the XMPP account. */
    lateinit var buddies: Buddies
        /**
         * Only setContacts assigns it.
         */
        private set
    /** The LDAP directory; null while LDAP is off. */
    var ldapModule: LdapModule? = null
    private lateinit var androidContacts: AndroidContacts
    private lateinit var favoritesApi: FavoritesApiImpl

    /**
     * Calls Settings.get on every call; this object keeps no Settings of its own.
     */
    fun getSettings(): Settings = Settings.get(application)

    /**
     * Makes a new Branding over the current settings on every call.
     */
    fun getBranding(): Branding = Branding(getSettings())

    fun getClientConfig(): ClientConfig = clientConfig

    fun getWizardManager(): WizardManager = wizardManager

    fun getOnboardingModule(): OnboardingModule = onboardingModule

    /**
     * These three setters are the only way to assign the private lateinit fields above. Their
     * getters throw until the matching setter has run.
     */
    fun setClientConfig(clientConfig: ClientConfig) {
        this.clientConfig = clientConfig
    }

    fun setWizardManager(wizardManager: WizardManager) {
        this.wizardManager = wizardManager
    }

    fun setOnboardingModule(onboardingModule: OnboardingModule) {
        this.onboardingModule = onboardingModule
    }

    /**
     * Resolves the string resource through the application, so application must already be set.
     */
    fun getString(id: Int): String = application.getString(id)

    fun getCommonNameFormatterHolder(): CommonNameFormatterHolder = commonNameFormatterHolder

    fun getGenbandNameFormatterHolder(): GenbandNameFormatterHolder = genbandNameFormatterHolder

    fun getGenbandContactModule(): GenbandContactModule? = genbandContactModule

    fun getSipBuddies(): SipBuddies = sipBuddies

    fun getXmppBuddies(): XmppBuddies = xmppBuddies

    /** Android's contact with the id, or null. */
    fun getContactById(id: String): Contact? = androidContacts.getContactById(id)

    fun getFavoritesApi(): FavoritesApiImpl = favoritesApi

    /**
     * combineLatest emits nothing until both the arrangement and the sort order have emitted once.
     * After that, each new value from either source makes a fresh ContactNameFormatter from the
     * latest pair.
     */
    fun getContactNameFormatter(): Observable<ContactNameFormatter> = Observable.combineLatest(
        commonNameFormatterHolder.contactNamesArrangement, commonNameFormatterHolder.contactsSortBy,
    ) { arrangement, sortBy -> ContactNameFormatter(arrangement, sortBy) }

    /**
     * The contacts side: name formatting, the Genband contact module, the buddies of the accounts,
     * Android's contacts and the favorites.
     */
    fun setContacts(settings: Settings, accounts: Accounts, sipPhone: SipPhone) {
        // The build order matters. The Genband holder wraps the common holder, the SIP buddies and
        // the favorites read androidContacts, and buddies joins both buddy sets.
        // findContactByNumber needs all of these, so reordering these steps would read an unset
        // lateinit.
        commonNameFormatterHolder = CommonNameFormatterHolder(settings)
        genbandNameFormatterHolder = GenbandNameFormatterHolder(commonNameFormatterHolder)
        genbandContactModule = GenbandContactModule(accounts, sipPhone)
        androidContacts = AndroidContacts(application.contentResolver)
        sipBuddies = SipBuddies(accounts, sipPhone, androidContacts)
        xmppBuddies = XmppBuddies(accounts, sipPhone)
        buddies = Buddies(sipBuddies, xmppBuddies, sipPhone)
        favoritesApi = FavoritesApiImpl(application, settings, androidContacts)
        // ldapModule is passed as a lambda, so each lookup sees the LDAP module of that moment,
        // null included. The voicemail label comes from the tVoiceMail string.
        findContactByNumber = FindContactByNumber(accounts, buddies, androidContacts, genbandContactModule, genbandNameFormatterHolder,
            { ldapModule }, application.getString(R.string.tVoiceMail))
    }

    /** Who has a number or address, from every source: voicemail, buddies, Android contacts, Genband friends, LDAP. */
    lateinit var findContactByNumber: FindContactByNumber
        /**
         * Only setContacts assigns it; reading it before setContacts throws.
         */
        private set

    // Messaging: the IM data of the settings' owner and the chat API over the accounts
    lateinit var imData: ImData
    lateinit var chatApi: ChatApi
    /**
     * A single worker thread, so tasks submitted to it run one at a time in the order they were
     * given.
     */
    val imExecutorService: ExecutorService = Executors.newSingleThreadExecutor()
    val isComposingSource = IsComposingSource()
    val draftInstantMessages = DraftInstantMessages()
    val xmppSyncUiHelper = XmppSyncUiHelper()
    /**
     * Created along with this object. setMessaging attaches fileTransfer to the SIP phone, and
     * fileTransfer, fileUpload and fileDownloads back the decline and cancel actions of the
     * dispatcher.
     */
    val fileTransfer = FileTransfer()
    val fileUpload = FileUpload()
    val fileDownloads = FileDownloads()
    val imListAdapterMentionsHelper: Any? = null
    /**
     * contentResolver and accountsFlowable forward to existing objects. The three getters after
     * them make a new object on every read, so two reads never return the same instance.
     */
    val contentResolver: ContentResolver get() = application.contentResolver
    val accountsFlowable: Accounts get() = accounts
    val sipBuddyAccounts: SipBuddyAccounts get() = SipBuddyAccounts(accounts)
    val toaster: Toaster get() = Toaster(application)
    val photosDirectory: PhotosDirectory get() = PhotosDirectory(application.cacheDir)

    /**
     * Needs setContacts to have run first, because xmppBuddies is read here and the notification
     * lookup calls findContactByNumber.
     */
    fun setMessaging(settings: Settings, accounts: Accounts, sipPhone: SipPhone) {
        imData = ImData(OwnedImDatabase(application, settings, imExecutorService))
        chatApi = ChatApi(imData, accounts, sipPhone, isComposingSource, application.getString(R.string.tBuddiesGroupChatNotCapable))
        fileTransfer.attach(sipPhone)
        // The lookup maps a null number to null and otherwise asks findContactByNumber, reading
        // that property each time it runs.
        notificationMessages = NotificationMessages(application, xmppBuddies, { it?.let(findContactByNumber::apply) },
            NotificationActionDispatcher.IntentCreator(application, ModuleClassFinder.getInstance()), NotificationManagerCompat.from(application))
        // Each unread message is posted as a notification on an io thread rather than on the
        // emitting thread. The item is destructured into its conversation and text.
        chatApi.unreadMessageReceived.observeOn(Schedulers.io()).subscribe { (conversation, text) -> notificationMessages.post(conversation, text) }
    }

    // Message notifications and the use cases that their actions reach
    lateinit var notificationMessages: NotificationMessages
    /**
     * Built on first read. Each lambda makes a new use case only when invoked and reads imData,
     * chatApi and notificationMessages at that point. The dispatcher can therefore exist before
     * setMessaging runs, but invoking a messaging factory before then throws.
     */
    val notificationActionDispatcher: NotificationActionDispatcher by lazy {
        NotificationActionDispatcher(
            { UseCaseChatRoomNotificationDismissed(notificationMessages) },
            { UseCaseOneOnOneConversationNotificationDismissed(notificationMessages) },
            { UseCaseMultipleConversationsNotificationDismissed(notificationMessages) },
            { UseCaseMarkReadChatRoomFromNotification(imData, notificationMessages) },
            { UseCaseMarkReadOneOnOneConversationFromNotification(imData, notificationMessages) },
            { UseCaseReplyToChatRoomFromNotification(imData, chatApi, notificationMessages) },
            { UseCaseReplyToGroupChatFromNotification(imData, chatApi, notificationMessages) },
            { UseCaseReplyToOneOnOneConversationFromNotification(imData, chatApi, notificationMessages) },
            { UseCaseIncomingFileTransferDeclined(imData, fileTransfer) },
            { UseCaseFileUploadCanceled(fileUpload) },
            { UseCaseFileDownloadCanceled(fileDownloads) },
            { UseCasePttNotificationDismissed() })
    }
}
