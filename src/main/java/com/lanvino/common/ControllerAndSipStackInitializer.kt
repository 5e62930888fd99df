/*
 * Builds the app's controllers into BriaGraph in a fixed order and publishes its progress as a
 * count from 0 to 3. The SIP phone and accounts come first, because the phone, contacts, messaging
 * and collaboration controllers are built from them. The network receiver, BroadWorks, call log,
 * provisioning and Stretto objects follow, since they take the accounts and the receiver. The
 * count is a BehaviorSubject, so a subscriber through getControllerInitStepsObservable sees the
 * latest step at once. Once Stretto settings exist, a settings observer pushes PTT channel changes
 * to them.
 */
package com.lanvino.common

import com.counterpath.sdk.SipPhone
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.calllog.repository.CallLogRepository
import com.lanvino.common.controller.calllog.repository.PttCallLogRepo
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.genband.GenbandPhoneModule
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.feature.AddGpsSipHeader
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.controller.remotedebug.RemoteDebugController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.settings.branding.ESnsType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.sns.SnsCommandHandler
import com.lanvino.common.sns.SnsHttpApi
import com.lanvino.common.strettosettings.StrettoSettings
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.Executors

/**
 * Brings up the app's controllers, counting each one that is up. The count replays its latest
 * value to a late subscriber.
 */
class ControllerAndSipStackInitializer(private val application: BriaApplication) {
    /**
     * Starts at 0, meaning not begun. initialize emits 1 when it starts, 2 once the SIP phone and
     * the controllers built on it exist, and 3 when the last step is done.
     */
    private val steps = BehaviorSubject.createDefault(0)

    fun initialize() {
        // A repeat call sees 1, 2 or 3 and returns, so it builds nothing a second time.
        if (steps.value != 0) return
        val settings = Settings.get(application)
        // Emitted before any controller exists, so subscribers learn that startup has begun.
        steps.onNext(1)
        BriaGraph.systemServices = SystemServices(application)
        BriaGraph.sipPhone = SipPhone()
        BriaGraph.accounts = Accounts(settings, BriaGraph.sipPhone)
        BriaGraph.permissionChecker = PermissionChecker(application)
        BriaGraph.ownPresenceManager = OwnPresenceManager(settings)
        // Reads BriaGraph.backgroundOrForegroundObservable, which BriaApplication.onCreate sets,
        // so initialize has to run after onCreate.
        BriaGraph.addGpsSipHeader = AddGpsSipHeader(application.applicationScope, application, settings,
            BriaGraph.backgroundOrForegroundObservable, BriaGraph.permissionChecker,
            PermissionsObservable(application, BriaGraph.permissionChecker))
        // PhoneController takes the accounts, the SIP phone and the GPS header feature, so those
        // three are built above it.
        BriaGraph.phoneCtrl = PhoneController(application, BriaGraph.accounts, BriaGraph.sipPhone, settings, BriaGraph.addGpsSipHeader)
        BriaGraph.genbandPhoneModule = GenbandPhoneModule(BriaGraph.phoneCtrl)
        BriaGraph.setContacts(settings, BriaGraph.accounts, BriaGraph.sipPhone)
        BriaGraph.setMessaging(settings, BriaGraph.accounts, BriaGraph.sipPhone)
        BriaGraph.collaborationController =
            CollaborationController(settings, BriaGraph.accounts, BriaGraph.phoneCtrl)
        // Step 2: everything built on the accounts and the SIP phone is in place.
        steps.onNext(2)
        // Registered here, before it is handed to BroadWorks and the call log repository below.
        BriaGraph.networkStateReceiver = NetworkStateReceiver(application).also { it.register() }
        BriaGraph.billingCtrl = BillingCtrl()
        // One job at a time: each BroadWorks fetch finishes before the next starts.
        BriaGraph.broadWorksModule = BroadworksModule(settings, application, BriaGraph.accounts,
            BriaGraph.billingCtrl, Toaster(application), BriaGraph.networkStateReceiver,
            CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1)))
        // The call log repository and the PTT call log repository share this one database.
        val callLogDb = CallLogDatabase.create(application)
        // The call log repository and the PTT call log repository also share this one instance.
        val rxSettingsOwner = RxSettingsOwner(settings)
        BriaGraph.callLogRepo = CallLogRepository(settings, callLogDb, BriaGraph.broadWorksModule, rxSettingsOwner,
            BriaGraph.networkStateReceiver, CallLogRemoteStorage(settings), application)
        BriaGraph.pttCallLogRepo = PttCallLogRepo(callLogDb, settings, rxSettingsOwner)
        // Registration starts only after every controller built from the accounts exists.
        BriaGraph.accounts.registerAll()
        // When FeatureRemoteDebug is off, no remote debug controller is built at all.
        if (settings.getBool(ESetting.FeatureRemoteDebug)) BriaGraph.remoteDebugController = RemoteDebugController(application, settings)
        startProvisioningAndPush(settings)
        // Null unless both the LDAP feature and LDAP itself are enabled, so readers of ldapModule
        // must handle null.
        BriaGraph.ldapModule = if (settings.getBool(ESetting.FeatureLdap) && settings.getBool(ESetting.LdapEnabled)) LdapModule(settings) else null
        // Step 3: initialization is complete.
        steps.onNext(3)
    }

    /** Sends each change of the PTT channel settings to the provisioning server while its URL is set. */
    private val pttChannelSettingsObserver = ISettingsObserver { changedSettings ->
        val settings = BriaGraph.getSettings()
        // Returns without saving anything while the Stretto feature is inactive; the observer
        // itself stays attached.
        if (!BriaGraph.strettoSettings.featureActive) return@ISettingsObserver
        // The local default channel is stored as one string. The pinned and disabled channel
        // settings are lists, and a missing list is sent as empty.
        changedSettings.forEach {
            if (it == ESetting.PttLocalDefaultChannel) BriaGraph.strettoSettings.saveSettingToStretto(it, settings.getStr(it))
            else BriaGraph.strettoSettings.saveSettingToStretto(it, settings.getList(it, String::class.java).orEmpty())
        }
    }

    /**
     * strettoSettings is assigned before the observer is attached, because the observer reads
     * BriaGraph.strettoSettings whenever it fires.
     */
    private fun startProvisioningAndPush(settings: Settings) {
        BriaGraph.provisioning = Provisioning(settings)
        BriaGraph.snsCommandHandler = SnsCommandHandler()
        // Built only when the feature flag, its enabled setting and the Push SNS type all hold;
        // otherwise snsHttpApi is not set here.
        if (settings.getBool(ESetting.FeatureStrettoNotificationService) && settings.getBool(ESetting.StrettoNotificationServiceEnabled)
            && settings.getEnum(ESetting.SnsType, ESnsType::class.java) == ESnsType.Push) {
            // Gets its own single-thread executor, separate from the one given to StrettoSettings.
            BriaGraph.snsHttpApi = SnsHttpApi(application, BriaGraph.provisioning, settings,
                Executors.newSingleThreadExecutor(), BriaGraph.snsCommandHandler)
        }
        BriaGraph.strettoSettings =
            StrettoSettings(application, application.applicationScope, Executors.newSingleThreadExecutor(), settings)
        // Watches only the three PTT channel settings listed. The observer is stored in a field of
        // this object, so it stays reachable while the initializer does.
        settings.attachWeakObserver(pttChannelSettingsObserver, setOf(ESetting.PttPinnedChannels,
            ESetting.PttDisabledChannelsInCustomSettings, ESetting.PttLocalDefaultChannel))
    }

    companion object {
        /**
         * Reads the instance that BriaApplication.onCreate stored in BriaGraph, so call it only
         * after onCreate has run.
         */
        @JvmStatic
        fun getControllerInitStepsObservable(): Observable<Int> = BriaGraph.controllerAndSipStackInitializer.steps
    }
}
