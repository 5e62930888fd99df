package com.lanvino.common

import com.counterpath.sdk.SipPhone
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.calllog.repository.BwCallLogDao
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.genband.GenbandPhoneModule
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.feature.AddGpsSipHeader
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.controller.remotedebug.RemoteDebugController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.network.NetworkStateReceiver
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Brings up the app's controllers, counting each one that is up. The count replays its latest
 * value to a late subscriber.
 */
class ControllerAndSipStackInitializer(private val application: BriaApplication) {
    private val steps = BehaviorSubject.createDefault(0)

    fun initialize() {
        if (steps.value != 0) return
        Settings.get(application)
        steps.onNext(1)
        BriaGraph.systemServices = SystemServices(application)
        BriaGraph.sipPhone = SipPhone()
        BriaGraph.accounts = Accounts(BriaGraph.getSettings(), BriaGraph.sipPhone)
        val settings = BriaGraph.getSettings()
        BriaGraph.backgroundOrForegroundObservable = BackgroundOrForegroundObservable(application)
        BriaGraph.permissionChecker = PermissionChecker(application)
        BriaGraph.ownPresenceManager = OwnPresenceManager(settings)
        BriaGraph.addGpsSipHeader = AddGpsSipHeader(application.applicationScope, application, settings,
            BriaGraph.backgroundOrForegroundObservable, BriaGraph.permissionChecker,
            PermissionsObservable(application, BriaGraph.permissionChecker))
        BriaGraph.phoneCtrl = PhoneController(application, BriaGraph.accounts, BriaGraph.sipPhone, settings, BriaGraph.addGpsSipHeader)
        BriaGraph.genbandPhoneModule = GenbandPhoneModule(BriaGraph.phoneCtrl)
        BriaGraph.setContacts(BriaGraph.getSettings(), BriaGraph.accounts, BriaGraph.sipPhone)
        BriaGraph.setMessaging(settings, BriaGraph.accounts, BriaGraph.sipPhone)
        BriaGraph.collaborationController =
            CollaborationController(BriaGraph.getSettings(), BriaGraph.accounts, BriaGraph.phoneCtrl)
        steps.onNext(2)
        BriaGraph.networkStateReceiver = NetworkStateReceiver(application).also { it.register() }
        BriaGraph.billingCtrl = BillingCtrl()
        // One job at a time: each BroadWorks fetch finishes before the next starts.
        BriaGraph.broadWorksModule = BroadworksModule(BriaGraph.getSettings(), application, BriaGraph.accounts,
            BriaGraph.billingCtrl, Toaster(application), BriaGraph.networkStateReceiver,
            CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1)))
        BriaGraph.bwCallLogDao =
            BwCallLogDao(BriaGraph.getSettings(), BriaGraph.networkStateReceiver, BriaGraph.broadWorksModule)
        BriaGraph.accounts.registerAll()
        if (settings.getBool(ESetting.FeatureRemoteDebug)) BriaGraph.remoteDebugController = RemoteDebugController(application, settings)
        steps.onNext(3)
    }

    companion object {
        @JvmStatic
        fun getControllerInitStepsObservable(): Observable<Int> = BriaGraph.controllerAndSipStackInitializer.steps
    }
}
