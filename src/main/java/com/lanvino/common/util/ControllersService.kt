/*
 * Brings up the controllers and the notifications for status, incoming calls, ongoing calls and
 * API access requests. onCreate publishes the instance, posts a temporary status notification,
 * initializes the controllers and then builds the notification objects. onStartCommand routes
 * notification actions to them by intent action. onConfigurationChanged signals the status
 * notification when the locales change, and onDestroy tears the call and status notifications
 * down.
 */
package com.lanvino.common.util

import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.briaapi.ApiAccessControl
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.notification.NotificationBriaApi
import com.lanvino.common.notification.NotificationChannelGroups
import com.lanvino.common.notification.NotificationInCall
import com.lanvino.common.notification.NotificationIncomingCall
import com.lanvino.common.notification.NotificationStatus
import com.lanvino.common.rx.GenericSignal
import io.reactivex.subjects.PublishSubject

/**
 * The service that keeps the app's controllers running; it brings them up when it is created, stays
 * in the foreground with the status notification and posts the calls' notifications.
 */
class ControllersService : Service() {
    private val localeChanged = PublishSubject.create<GenericSignal>()
    private var locales = ""
    /**
     * These are set in createNotifications from onCreate, which Android runs before any
     * onStartCommand, so handleAction always finds them set.
     */
    private lateinit var notificationStatus: NotificationStatus
    private lateinit var notificationIncomingCall: NotificationIncomingCall
    private lateinit var notificationInCall: NotificationInCall
    lateinit var notificationBriaApi: NotificationBriaApi
        private set

    /** The user's answers to the API access requests. */
    val apiAccessControl = ApiAccessControl()

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        instance = this
        locales = resources.configuration.locales.toString()
        NotificationStatus.createTemporaryStatus(this)
        // Initialization comes before createNotifications, which hands BriaGraph's accounts,
        // settings and phone controller to the notifications.
        BriaGraph.controllerAndSipStackInitializer.initialize()
        BriaGraph.mainActivityDependencies.initialize()
        createNotifications()
    }

    private fun createNotifications() {
        val app = application
        val notificationManager = NotificationManagerCompat.from(app)
        val settings = BriaGraph.getSettings()
        notificationStatus = NotificationStatus(app, app::getString, localeChanged, settings, notificationManager,
            BriaGraph.accounts, BriaGraph.networkStateReceiver)
        notificationStatus.setupNotification()
        notificationIncomingCall = NotificationIncomingCall(app, BriaGraph.accounts, notificationManager,
            NotificationChannelGroups(notificationManager, app::getString), BriaGraph.phoneCtrl,
            BriaGraph.findContactByNumber, BriaGraph.getBranding(), BriaGraph.systemServices)
        notificationInCall = NotificationInCall(app, settings, BriaGraph.phoneCtrl, notificationManager, BriaGraph.getBranding())
        notificationBriaApi = NotificationBriaApi(app, notificationManager, settings)
        // apiAccessControl becomes the listener of the API access notification.
        notificationBriaApi.attachListener(apiAccessControl)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand from " + intent?.getStringExtra("EXTRA_INTENT_SOURCE"))
        // A null intent, as a sticky restart delivers, or an unknown action does nothing beyond
        // the log.
        when (intent?.action) {
            "NOTIFICATION_ANSWER_CALL", "NOTIFICATION_DECLINE_CALL" -> notificationIncomingCall.handleAction(intent)
            "NOTIFICATION_DECLINE_ONGOING_CALL" -> notificationInCall.handleAction(intent)
            "NOTIFICATION_ACCEPT_API_ACCESS", "NOTIFICATION_DECLINE_API_ACCESS", "NOTIFICATION_DISMISSED_BRIA_API" ->
                notificationBriaApi.handleAction(intent)
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The locale lists are compared as strings, so a configuration change that leaves them
        // equal, such as a rotation, emits nothing.
        if (newConfig.locales.toString() == locales) return
        locales = newConfig.locales.toString()
        localeChanged.onNext(GenericSignal)
    }

    override fun onDestroy() {
        notificationStatus.destroy()
        notificationIncomingCall.destroy()
        notificationInCall.destroy()
        // Once this runs, get() returns null.
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "ControllersService"
        private var instance: ControllersService? = null

        /** The running service, or null while it is not running. */
        @JvmStatic
        fun get(): ControllersService? = instance
    }
}
