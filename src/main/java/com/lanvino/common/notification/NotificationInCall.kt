/*
 * Keeps one ongoing, colorized notification per call on a silent dedicated channel, driven by call
 * events from the calls API that CallsApiExistenceNotifier publishes. Every event funnels into
 * updatePhoneNotification, which picks a title and status line and passes them to a
 * Notification.Builder cached per notification id. That builder attaches a full-screen intent that
 * opens the call screen and a decline action, which handleAction recognises. Conference calls
 * share one notification id derived from mConferenceSet, and onCallEnded tears it down whenever
 * any call ends. Posted per-call ids are remembered so a 5-second watchdog and removeNotifications
 * can cancel leftovers; destroy() detaches everything and stops the watchdog.
 */
package com.lanvino.common.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.util.SparseArray
import androidx.core.app.NotificationManagerCompat
import com.lanvino.common.R
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState
import com.lanvino.common.controller.phone.callsapi.CallsApiExistenceNotifier
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.Utils
import com.lanvino.common.util.kotlin.ListUtils
import io.reactivex.disposables.Disposable
import java.util.EnumSet
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArraySet
import org.threeten.bp.Duration

class NotificationInCall(
        private val mAppContext: Context,
        settings: ISettingsReader<ESetting>,
        private val mPhoneC: PhoneController,
        private val mNotificationManager: NotificationManagerCompat,
        private val mBranding: Branding
) : ICallsApiListener {

    /**
     * Set by the existence flowable; every !! dereference below assumes it has arrived before any
     * listener callback or settings change reaches this object.
     */
    private var callsApiImpl: CallsApiImpl? = null
    private val callsApiDisposable: Disposable
    private var mNotificationsActiveCallEnabled: Boolean
    private val mSettingsObserver: ISettingsObserver
    /**
     * Ids of every per-call notification ever posted; entries are only added, never removed, so
     * the watchdog keeps cancelling old ids. Copy-on-write because the scheduled watchdog iterates
     * it while listener callbacks add to it.
     */
    private val mWatchdogIds: MutableSet<Int> = CopyOnWriteArraySet()

    /**
     * Call ids of conference members; the set's identity hash doubles as the shared conference
     * notification id, so this instance must only be cleared, never replaced.
     */
    private val mConferenceSet: MutableSet<Int> = HashSet()
    /**
     * Builders are reused per notification id so repeated updates modify the same notification; an
     * entry must be dropped when its id is retired, or a later post under that id would keep
     * settings such as the chronometer.
     */
    private val mBuilders = SparseArray<Notification.Builder>()

    companion object {
        private const val TAG = "NotificationInCall"
        private const val NOTIFICATION_DECLINE_ONGOING_CALL_ID_EXTRA = "NOTIFICATION_DECLINE_ONGOING_CALL_ID_EXTRA"
    }

    init {

        // Read once here; afterwards only the settings observer refreshes it.
        mNotificationsActiveCallEnabled = settings.getBool(ESetting.NotificationsActiveCallEnabled)

        // Each emitted calls API instance is stored and gets this object as a listener; errors are
        // only logged.
        callsApiDisposable = CallsApiExistenceNotifier.getFlowable()
                .subscribe(
                        {
                            callsApiImpl = it
                            it.addListener(this)
                            Log.d(TAG, "added calls api listener")
                        },
                        {
                            Log.fail(TAG, it)
                        }
                )

        val name = mAppContext.getString(R.string.tNotificationChannelCallsTitle)

        val importance = NotificationManager.IMPORTANCE_DEFAULT
        // Default importance with vibration, lights, badge and sound all off keeps the frequent
        // call updates quiet; the channel id string must match the one used by the builder below.
        val mChannel = NotificationChannel("calls_channel_id", name, importance)
        mChannel.enableVibration(false)
        mChannel.enableLights(false)
        mChannel.setShowBadge(false)
        mChannel.setSound(null, mChannel.audioAttributes)
        mNotificationManager.createNotificationChannel(mChannel)

        // Only NotificationsActiveCallEnabled is acted on, although NotificationsEnabled is
        // observed too: enabling reposts the active call at once, disabling cancels every
        // Call-type notification.
        mSettingsObserver = ISettingsObserver { settingsChanges ->
            if (settingsChanges.contains(ESetting.NotificationsActiveCallEnabled)) {
                mNotificationsActiveCallEnabled = settings.getBool(ESetting.NotificationsActiveCallEnabled)
                if (mNotificationsActiveCallEnabled) {
                    callsApiImpl!!.activeCall?.let { updatePhoneNotification(it) }
                } else {
                    NotificationHelper.cancelNotifications(ENotificationType.Call, mNotificationManager)
                }
            }
        }
        // The observer is kept in mSettingsObserver so destroy() can detach the same instance.
        Settings.get(mAppContext).attachWeakObserver(
                mSettingsObserver,
                EnumSet.of(ESetting.NotificationsEnabled, ESetting.NotificationsActiveCallEnabled)
        )

        startWatchdog()
    }

    /**
     * Disposing callsApiDisposable is also the signal that stops the watchdog from scheduling
     * further passes.
     */
    fun destroy() {
        Settings.get(mAppContext).detachObserver(mSettingsObserver)
        callsApiImpl?.removeListener(this)
        callsApiDisposable.dispose()
    }

    /**
     * Central render path for all call events. Does nothing while the setting is off; otherwise
     * callInfo must be non-null. States other than outgoing, incoming and active return without
     * posting, though the per-call id has already been recorded for the watchdog.
     */
    private fun updatePhoneNotification(callInfo: CallInfo?) {
        if (!mNotificationsActiveCallEnabled) {
            return
        }
        callInfo!!

        var notificationId = NotificationHelper.generateActiveCallNotificationId(callInfo.callId)
        mWatchdogIds.add(notificationId)

        // A conference call gathers all conference call ids into mConferenceSet and switches to
        // the set's identity hash, so every member posts into one shared notification; only the
        // per-call id went into mWatchdogIds.
        if (callInfo.isConference) {
            val conferenceCalls = ListUtils.filter(callsApiImpl!!.calls) { it.isConference }
            for (i in conferenceCalls.indices) {
                mConferenceSet.add(conferenceCalls[i].callId)
            }
            notificationId = System.identityHashCode(mConferenceSet)
        }

        val type = ENotificationType.Call
        var title: String
        val message: String

        title = callInfo.remoteDisplayName

        Log.d(TAG, "callInfo.getState(): ${callInfo.state} in call notification id: $notificationId")
        message = when {
            callInfo.state == ECallState.OUTGOING -> mAppContext.getString(R.string.tOutgoingCall)
            callInfo.state == ECallState.INCOMING -> mAppContext.getString(R.string.tIncomingCall)
            callInfo.state == ECallState.ACTIVE -> {
                val calls = callsApiImpl!!.calls
                // With two or more calls the title becomes the first two calls' names joined by
                // tOneAndTwo, e.g. Ann and Bob, whichever call triggered the update.
                if (callInfo.isConference && calls.size > 1) {
                    title = mAppContext.getString(R.string.tOneAndTwo, calls[0].remoteDisplayName, calls[1].remoteDisplayName)
                    mAppContext.getString(R.string.tConferenceCallInProgress)
                } else {
                    // Local hold is checked first, so a call held on both sides shows tOnHold.
                    when {
                        callInfo.isLocalHold -> mAppContext.getString(R.string.tOnHold)
                        callInfo.isRemoteHold -> mAppContext.getString(R.string.tOnHoldByOtherPartyGeneric)
                        else -> mAppContext.getString(R.string.tCallInProgress)
                    }
                }
            }
            else -> return
        }

        // After posting, the id is registered under the Call type so the type-wide cancels
        // elsewhere include it.
        NotificationHelper.postNotification(notificationId,
                getNotificationForAndroidOAndAbove(notificationId, title, message, callInfo),
                mNotificationManager)
        NotificationHelper.addToActiveMap(type, notificationId)
    }

    /**
     * updatePhoneNotification passes the caller name as contentText and the status line as
     * contentTitle; below, the name becomes the Person, and the status line is the content text in
     * CallStyle but the title, with the name beneath, in the other layouts.
     */
    private fun getNotificationForAndroidOAndAbove(notificationId: Int, contentText: String, contentTitle: String, callInfo: CallInfo): Notification {
        var builder = mBuilders.get(notificationId)
        if (builder == null) {
            builder = Notification.Builder(mAppContext, "calls_channel_id")
            mBuilders.put(notificationId, builder)
        }
        with(builder) {
            setShowWhen(false)
            setOngoing(true)
            setSmallIcon(R.drawable.ic_stat_notify_incall)

            val intent =
                    Intent(mAppContext, ModuleClassFinder.getInstance().callActivityClass)

            setColor(mBranding.colorBrandTint)
            setColorized(true)

            intent.action = "com.lanvino.voip.action.ACTIVE_CALL_NOTIFICATION"
            intent.putExtra("NOTIFICATION_INCOMING_CALL_ID_EXTRA", callInfo.callId)
            // The notification id doubles as the request code so each notification gets its own
            // PendingIntent; FLAG_CANCEL_CURRENT replaces any earlier one for that id so the
            // call-id extra is current.
            val contentIntent = PendingIntent.getActivity(mAppContext,
                    notificationId,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // One intent serves as both the full-screen and the tap intent.
            setFullScreenIntent(contentIntent, true)
            setContentIntent(contentIntent)

            if (callInfo.state == ECallState.ACTIVE) {
                // On a cached builder this stays on for later updates of the same id, since
                // nothing turns it off.
                setUsesChronometer(true)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val person = Person.Builder().setName(contentText).setImportant(true).build()
                addPerson(person)

                // handleAction recognises this action string and the call-id extra.
                val hangupIntent = Intent(mAppContext, ModuleClassFinder.getInstance().serviceClass)
                hangupIntent.action = "NOTIFICATION_DECLINE_ONGOING_CALL"
                hangupIntent.putExtra(NOTIFICATION_DECLINE_ONGOING_CALL_ID_EXTRA, callInfo.callId)
                val declineCallPendingIntent = PendingIntent.getService(
                        mAppContext,
                        notificationId,
                        hangupIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // CallStyle needs API 31; below that, and on devices matched by the two
                // Utils.System checks, a plain Decline action is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Utils.System.isOppoDevice() && !Utils.System.isOnePlusDevice()) {
                    setStyle(Notification.CallStyle.forOngoingCall(person, declineCallPendingIntent))
                    setContentText(contentTitle)
                } else {
                    val action = Notification.Action.Builder(
                            Icon.createWithResource(mAppContext, R.drawable.ic_notification_dissmis),
                            mAppContext.getString(R.string.tDecline),
                            declineCallPendingIntent
                    )
                            .build()
                    setActions(action)
                    setContentTitle(contentTitle)
                    setContentText(contentText)
                }
            } else {
                setContentTitle(contentTitle)
                setContentText(contentText)
            }
            return build()
        }
    }

    fun handleAction(intent: Intent?) {
        if (intent != null && intent.action != null) {
            when {
                "NOTIFICATION_DECLINE_ONGOING_CALL" == intent.action -> {
                    // A missing extra yields call id 0; the per-call notification is cancelled
                    // before the hangup is requested, and with a null callsApi only the cancel
                    // happens.
                    val callId = intent.getIntExtra(NOTIFICATION_DECLINE_ONGOING_CALL_ID_EXTRA, 0)
                    NotificationHelper.cancelNotifications(NotificationHelper.generateActiveCallNotificationId(callId), ENotificationType.Call, mNotificationManager)
                    mPhoneC.callsApi?.hangup(callId)
                }
            }
        }
    }

    override fun onNewCall(newCall: CallInfo, first: Boolean) {

    }

    override fun onActiveCallChanged(newActiveCall: CallInfo) {
        Log.d(TAG, "onActiveCallChanged: call state: ${newActiveCall.state}")
        updatePhoneNotification(newActiveCall)
    }

    override fun onCallUpdated(call: CallInfo) {
        // A conference member not yet in mConferenceSet may still have its per-call notification;
        // it is removed since conference members are shown under the shared conference id.
        if (call.isConference && !mConferenceSet.contains(call.callId)) {
            NotificationHelper.cancelNotifications(NotificationHelper.generateActiveCallNotificationId(call.callId),
                    ENotificationType.Call,
                    mNotificationManager)
        }
        // Only ACTIVE updates re-render; updates in other states leave the notification unchanged.
        with(call.state) {
            if (this == ECallState.ACTIVE) {
                Log.d(TAG, "onCallUpdated: " + call.state.name + " call id: " + call.callId)
                updatePhoneNotification(call)
            }
        }
    }

    override fun onCallIdUpdated(oldCallId: Int, newCallId: Int) {
        // The builder and notification under the old id are dropped, then the most important call
        // is rendered, which posts under its current id.
        val notificationId = NotificationHelper.generateActiveCallNotificationId(oldCallId)
        mBuilders.remove(notificationId)
        NotificationHelper.cancelNotifications(notificationId, ENotificationType.Call, mNotificationManager)
        updatePhoneNotification(callsApiImpl!!.mostImportantCall)
    }

    override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
        val notificationId = NotificationHelper.generateActiveCallNotificationId(endedCall.callId)
        mBuilders.remove(notificationId)

        // The conference notification is always torn down when any call ends. It is rebuilt below
        // when a conference call is the most important one left, or on its next update.
        mBuilders.remove(System.identityHashCode(mConferenceSet))
        NotificationHelper.cancelNotifications(System.identityHashCode(mConferenceSet),
                ENotificationType.Call,
                mNotificationManager)
        mConferenceSet.clear()
        // Both branches cancel the ended call's notification; only the else branch re-renders the
        // most important remaining call.
        if (last) {
            NotificationHelper.cancelNotifications(notificationId, ENotificationType.Call, mNotificationManager)
        } else {
            NotificationHelper.cancelNotifications(notificationId, ENotificationType.Call, mNotificationManager)
            updatePhoneNotification(callsApiImpl!!.mostImportantCall)
        }
        // With no calls left, every Call-type notification is cancelled and all cached builders
        // are dropped, so the next call starts with fresh builders.
        if (callsApiImpl!!.calls.size == 0) {
            NotificationHelper.cancelNotifications(ENotificationType.Call, mNotificationManager)
            mBuilders.clear()
        }
    }

    override fun onCallRecordingStartRequested() {
    }

    override fun onCallRecordingStatusChanged() {
    }

    override fun onOutputChanged(output: EPhoneAudioOutput) {
    }

    // Every 5 seconds, clears leftover call notifications while there are no calls.
    private fun startWatchdog() {
        // The first pass runs from init, so callsApiImpl must already be set by then. Rescheduling
        // stops once destroy() has disposed callsApiDisposable.
        if (callsApiImpl!!.calls.size == 0) {
            // Cancels through the manager directly rather than NotificationHelper, and only while
            // there are no calls.
            for (watchdogId in mWatchdogIds) {
                mNotificationManager.cancel(watchdogId)
            }
        }

        if (!callsApiDisposable.isDisposed) {
            // Each pass schedules the next one itself, so a single chain of passes runs from init.
            ThreadExecutors.scheduleWorkWithDelay(Duration.ofSeconds(5)) {
                startWatchdog()
            }
        }
    }

    /**
     * Cancels every remembered per-call id even while calls are still running; the shared
     * conference id is not among them.
     */
    fun removeNotifications() {
        for (watchdogId in mWatchdogIds) {
            mNotificationManager.cancel(watchdogId)
        }
    }

}
