/*
 * Posts, updates and cancels the system notification for ringing incoming calls, and owns the four
 * notification channels those notifications use. Setup in init creates two sounding channels whose
 * IDs live in settings and two silent channels with fixed IDs. It then subscribes to the calls
 * API, call-UI and quick-response streams, a settings observer, a screen-off receiver and, per
 * ringing call, a gravity sensor listener. Incoming calls reach onNewCall, which posts through
 * updateIncomingPhoneNotification; that method picks a type in getNotificationType, maps it to a
 * channel in getChannelId and builds the notification in getNotificationForAndroidOAndAbove. The
 * call IDs recorded by quick response, screen-off and the flip gesture are shared state that turn
 * later reposts of the same call silent, while onCallUpdated, onCallEnded and handleAction cancel
 * all four possible types for a call's notification ID.
 */
package com.lanvino.common.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState
import com.lanvino.common.controller.phone.callsapi.CallsApiExistenceNotifier
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.defaults.SettingDefaults
import com.lanvino.common.javashims.JavaFunction1
import com.lanvino.common.metrics.PerfLog
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.notification.NotificationHelper.addToActiveMap
import com.lanvino.common.notification.NotificationHelper.generateIncomingCallNotificationId
import com.lanvino.common.notification.NotificationHelper.postNotification
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.helpers.CallUiActive
import com.lanvino.common.uiframework.helpers.QuickRensponseActive
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils
import com.lanvino.common.util.genband.FriendUtils

import io.reactivex.disposables.Disposable

import java.util.EnumSet

/*
 * Handles the notification for incoming calls.
 */
class NotificationIncomingCall(mAppContext: Context,
                               mAccounts: IAccounts,
                               private val mNotificationManager: NotificationManagerCompat,
                               notificationChannelGroups: NotificationChannelGroups,
                               private val mPhoneC: PhoneController,
                               private val mFindContactByNumber: JavaFunction1<String, FindContactResult>,
                               private val mBranding: Branding,
                               private val mSystemServices: SystemServices) : ICallsApiListener {

    private val mAppContext: Context
    private val mAccounts: IAccounts
    private val mSettings: Settings

    /**
     * Source of gravity readings for flip-to-silence; the listener is registered per incoming call
     * in onNewCall and unregistered when the call ends, is answered or is declined.
     */
    private val mSensorManager: SensorManager
    /**
     * Null until CallsApiExistenceNotifier emits; each emission replaces it and adds this object
     * as a listener. Several methods dereference it with !!, so they need an emission to have
     * arrived before they run.
     */
    private var callsApiImpl: CallsApiImpl? = null
    /**
     * Subscription that delivers calls API instances; destroy disposes it last, after removing the
     * listener it added.
     */
    private val callsApiDisposable: Disposable

    /**
     * Last orientation seen by the gravity listener. It is null before the first reading and reset
     * to None when a call ends, so a flip counts only after the phone has been seen face up during
     * the current ring.
     */
    private var mCurrentFacing: ESensorDevice? = null

    /**
     * Latest value from CallUiActive. It stays null until that observable first emits, and
     * onNewCall reads it with !! whenever a contact match is found.
     */
    private var mIsCallUIActive: Boolean? = null

    // id of the call that was chosen for quick response
    private var mQuickResponseChosenForCallId: Int

    // id of the incoming call with that ringing was turned off when phone is ringing
    private var mSilencedCallId: Int

    // id of the incoming call with that ringing was turned off by shush gesture when phone is ringing(by flip)
    private var mShushedCallId: Int

    /**
     * Turns a face-up to face-down transition during ringing into a silent repost of the ringing
     * call's notification.
     */
    private val mSensorListener: SensorEventListener

    /**
     * Subscription that keeps mIsCallUIActive current; disposed in destroy.
     */
    private val mCallUIActive: Disposable
    /**
     * Subscription that reacts to a quick response by silencing the current incoming call;
     * disposed in destroy.
     */
    private val mQuickResponseActive: Disposable

    // receiver for screen off events
    private val mScreenOff: BroadcastReceiver
    /**
     * Held in a field so this object keeps a strong reference to the observer it passes to
     * attachWeakObserver for as long as it lives.
     */
    private val mSettingsRingtoneObserver: ISettingsObserver

    //----------------------------------------------------------------
    init {
        this.mAppContext = mAppContext
        this.mAccounts = mAccounts
        mSettings = Settings.get(mAppContext)

        // -1 marks "no call recorded" for all three IDs; getNotificationType compares each against
        // call.callId on every repost.
        mQuickResponseChosenForCallId = -1
        mSilencedCallId = -1
        mShushedCallId = -1
        // Listener registration happens whenever the flowable emits, not during construction
        // itself; stream errors are only logged.
        callsApiDisposable = CallsApiExistenceNotifier.getFlowable().subscribe({ newCallsApi ->
            callsApiImpl = newCallsApi
            newCallsApi.addListener(this@NotificationIncomingCall)
            Log.d(TAG, "added calls api listener")
        }) { e -> Log.fail(TAG, e) }
        mSensorManager = mAppContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // Runs before any channel is created, so the sound given to the channels below is read
        // from the corrected Ringtone setting.
        checkAndCorrectRingtoneSetting()

        // Delete the old incoming call channels
        mNotificationManager.deleteNotificationChannel("incoming_calls_channel_id")
        mNotificationManager.deleteNotificationChannel("incoming_calls_channel_id_updated")
        val notificationChannelIncomingCallsTitle = mAppContext.getString(R.string.tNotificationChannelIncomingCallsTitle)
        // The heads-up channel ID is an integer setting turned into a string;
        // deleteOldAndCreateNewChannel bumps it when the sound must change, e.g. stored 5 gives
        // channel "5" now and "6" after one recreate.
        val incomingCallChannelId = mSettings.getInt(ESetting.IncomingCallChannelId).toString()
        Log.d(TAG, "NotificationIncomingCall: creating new channel with id: $incomingCallChannelId")
        // If a channel with this ID already exists, the platform keeps that channel's existing
        // sound and vibration and mainly refreshes its name, which is why sound changes go through
        // deleteOldAndCreateNewChannel with a fresh ID.
        val mChannel = NotificationChannel(incomingCallChannelId, notificationChannelIncomingCallsTitle,
                NotificationManager.IMPORTANCE_HIGH)
        mChannel.enableVibration(true)
        // Platform vibration patterns start with a delay and then alternate on and off durations:
        // here no delay, then sixteen one-second steps, i.e. eight buzzes with one-second pauses,
        // about sixteen seconds in total.
        mChannel.vibrationPattern = longArrayOf(0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000)

        mChannel.enableLights(true)
        val ringTone: Uri
        val att = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build()
        // On a Chromebook the app ringtone from Utils is used instead of the Ringtone setting;
        // whichever URI is chosen here is reused for the channel without heads-up further down.
        if (Utils.System.isChromebook(mAppContext)) {
            ringTone = Uri.parse(Utils.getAppRingtoneUriStr(mAppContext))
            mChannel.setSound(ringTone, att)
        } else {
            ringTone = Uri.parse(mSettings.getStr(ESetting.Ringtone))
            mChannel.setSound(ringTone, att)
            Log.d(TAG, "NotificationIncomingCall: ringtone settings: " + mSettings.getStr(ESetting.Ringtone))
        }
        // Every incoming-call channel created here joins the same incoming-calls group.
        mChannel.group = notificationChannelGroups.incomingCalls.groupId
        Log.d(TAG, "NotificationIncomingCall: create channel : " + mChannel.id + " ,ringtone settings: "
                + mSettings.getStr(ESetting.Ringtone))
        mNotificationManager.createNotificationChannel(mChannel)

        // Create a second set of channels for when user does not want the heads-up
        // action.
        mNotificationManager.deleteNotificationChannel("incoming_calls_without_headsup_channel_id")
        mNotificationManager.deleteNotificationChannel("incoming_calls_without_headsup_channel_id_updated")
        val notificationChannelIncomingCallsWithoutHeadsUpTitle = mAppContext.getString(R.string.tNotificationChannelIncomingCallsWithoutHeadsUpTitle)
        // Needs the setting to be non-null. Unlike the heads-up ID this one is stored as a whole
        // string, e.g. "withoutHeadsUpId7" after a recreate.
        val withoutHeadsUpChannelId = mSettings.getStr(ESetting.WithoutHeadsUpChannelId)!!
        Log.d(TAG, "NotificationIncomingCall: creating new channel without headsUp with id: $withoutHeadsUpChannelId")

        // IMPORTANCE_DEFAULT lets the channel make sound without peeking as a heads-up banner; the
        // heads-up channel above uses IMPORTANCE_HIGH.
        val mChannelWithoutHeadsUp = NotificationChannel(withoutHeadsUpChannelId, notificationChannelIncomingCallsWithoutHeadsUpTitle,
                NotificationManager.IMPORTANCE_DEFAULT)
        mChannelWithoutHeadsUp.enableVibration(true)
        mChannelWithoutHeadsUp.enableLights(true)
        mChannelWithoutHeadsUp.setShowBadge(false)
        mChannelWithoutHeadsUp.vibrationPattern = longArrayOf(0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000)

        val attWithout = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build()

        // Shares ringTone with the heads-up channel, so both sounding channels begin with the same
        // sound.
        mChannelWithoutHeadsUp.setSound(ringTone, attWithout)
        mChannelWithoutHeadsUp.group = notificationChannelGroups.incomingCalls.groupId

        mNotificationManager.createNotificationChannel(mChannelWithoutHeadsUp)

        ///Settings listener for ringtone updates
        mSettingsRingtoneObserver = ISettingsObserver { changedSettings ->
            if (changedSettings.contains(ESetting.Ringtone) || changedSettings.contains(ESetting.NotificationsUseHeadsUp)) {
                // Runs only for the two watched settings. Sounds are compared as strings against
                // the Ringtone setting, and any difference deletes and recreates the channel under
                // a new ID.
                Log.d(TAG, "onSettingsChanged: ringtone : " + mSettings.getStr(ESetting.Ringtone)
                        + " NotificationsUseHeadsUp: " + mSettings.getBool(ESetting.NotificationsUseHeadsUp))
                // With HeadsUp channel
                val channelID = mSettings.getInt(ESetting.IncomingCallChannelId).toString()
                val channel = mNotificationManager.getNotificationChannel(channelID)
                Log.d(TAG, "Current incoming notificationChannel id: $channelID")
                // When the heads-up channel is missing, the observer returns here, so the channel
                // without heads-up is not checked in this pass either.
                if (channel == null) {
                    Log.d(TAG, "Current incoming NotificationChannel is null, id: $channelID")
                    return@ISettingsObserver
                }
                // A channel with no sound counts as a mismatch and is always recreated.
                if (channel.sound == null
                        || channel.sound.toString() != mSettings.getStr(ESetting.Ringtone)) {
                    Log.d(TAG, "NotificationIncomingCall: deleteOldAndCreateNewChannel for incoming channel")
                    deleteOldAndCreateNewChannel(channelID, false)
                }
                // Without HeadsUp Channel
                if (!mSettings.getBool(ESetting.NotificationsUseHeadsUp)) {
                    // The channel without heads-up is checked only while heads-up is off, which is
                    // when getNotificationType picks it for ordinary calls; turning heads-up off
                    // itself fires this observer, so the check runs at that point.
                    Log.d(TAG, "onSettingsChanged: NotificationsUseHeadsUp : " + mSettings.getStr(ESetting.NotificationsUseHeadsUp))
                    val channelID = mSettings.getStr(ESetting.WithoutHeadsUpChannelId)!!
                    val channel = mNotificationManager.getNotificationChannel(channelID)
                    Log.d(TAG, "without headsUp notificationChannel id: $channelID")
                    if (channel == null) {
                        Log.d(TAG, "without headsUp notificationChannel is null, id: $channelID")
                        return@ISettingsObserver
                    }

                    // Matching sound: the channel already plays the current ringtone, so it is
                    // left as is.
                    if (channel.sound != null && channel.sound.toString() == mSettings.getStr(ESetting.Ringtone)) {
                        Log.d(TAG, "WithOut HeadsUp Channel sound and ringtone setting are same, no need to update channel")
                        return@ISettingsObserver
                    }
                    Log.d(TAG, "without headsUp NotificationChannel: $channel")
                    deleteOldAndCreateNewChannel(channelID, true)
                }
            }
        }
        // Watches only Ringtone and NotificationsUseHeadsUp; changes to other settings never reach
        // the observer.
        mSettings.attachWeakObserver(mSettingsRingtoneObserver, EnumSet.of(ESetting.Ringtone, ESetting.NotificationsUseHeadsUp))

        //Silent incoming call channels
        val notificationChannelSilentIncomingCallsTitle = mAppContext.getString(R.string.tNotificationChannelSilentIncomingCallsTitle)
        // Silent channels keep fixed IDs because their sound is null and never needs to change, so
        // they are never recreated.
        val mChannelSilentIncomingCalls = NotificationChannel("incoming_calls_silent_channel_id",
                notificationChannelSilentIncomingCallsTitle,
                NotificationManager.IMPORTANCE_HIGH)
        mChannelSilentIncomingCalls.enableVibration(false)
        mChannelSilentIncomingCalls.enableLights(false)
        // A null sound makes the channel silent; the channel's own default attributes are passed
        // back unchanged.
        mChannelSilentIncomingCalls.setSound(null, mChannelSilentIncomingCalls.audioAttributes)
        mChannelSilentIncomingCalls.group = notificationChannelGroups.incomingCalls.groupId
        mNotificationManager.createNotificationChannel(mChannelSilentIncomingCalls)

        val notificationChannelSilentIncomingCallsWithoutHeadsUpTitle = mAppContext.getString(R.string.tNotificationChannelSilenceIncomingCallsWithoutHeadsUpTitle)
        val mChannelSilentIncomingCallsWithoutHeadsUp = NotificationChannel("incoming_calls_silent_without_headsup_channel_id",
                notificationChannelSilentIncomingCallsWithoutHeadsUpTitle,
                NotificationManager.IMPORTANCE_DEFAULT)
        mChannelSilentIncomingCallsWithoutHeadsUp.enableVibration(false)
        mChannelSilentIncomingCallsWithoutHeadsUp.enableLights(false)
        mChannelSilentIncomingCallsWithoutHeadsUp.setShowBadge(false)
        // Same silent setup, but at default importance so it neither sounds nor peeks; used when a
        // call must be shown as quietly as possible.
        mChannelSilentIncomingCallsWithoutHeadsUp.setSound(null, attWithout)
        mChannelSilentIncomingCallsWithoutHeadsUp.group = notificationChannelGroups.incomingCalls.groupId
        mNotificationManager.createNotificationChannel(mChannelSilentIncomingCallsWithoutHeadsUp)

        //Tracks whether the call UI is active.
        mCallUIActive = CallUiActive.getObservable().subscribe({ mIsCallUIActive -> this.mIsCallUIActive = mIsCallUIActive }) { e -> Log.fail(TAG, e) }

        //the user chose quick response for the most recent call. We dont have call id (or internal call link)
        //Just update notification for most recent call
        mQuickResponseActive = QuickRensponseActive.getObservable().subscribe({
            // Quick response gives no call ID, so the current incoming call is marked instead; the
            // repost then comes out as IncomingCallSilentWithoutHeadsUp in getNotificationType.
            Log.d(TAG, "Quick response chosen.")
            val call = callsApiImpl!!.incomingCall
            if (call == null) {
                Log.w(TAG, "No call.")
                return@subscribe
            }
            // Kept until another call replaces it; later reposts of this call stay silent too.
            mQuickResponseChosenForCallId = call.callId
            Log.d(TAG, "Call id: $mQuickResponseChosenForCallId")
            updateIncomingPhoneNotification(call)
        }) { e -> Log.fail(TAG, e) }


        //handling flip to silence
        mSensorListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Only readings from the default gravity sensor count; that is the sensor
                // onNewCall registers.
                val sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
                if (event.sensor == sensor) {
                    // in m/s^2, phone lying with face up, negatives when phone is face down
                    val faceDownGravityThreshold = -9.316318f
                    // values[2] is the z axis. A face-up phone reads positive, so z = 9.8 is
                    // FaceUp, while z = -9.7 is below the threshold and counts as FaceDown.
                    if (event.values[2] < faceDownGravityThreshold) {
                        // A shush fires only on the transition from FaceUp. If the first reading
                        // of a ring is already face down, the branch below just records FaceDown.
                        if (mCurrentFacing == ESensorDevice.FaceUp) {
                            Log.d(TAG, "Shush gesture.")
                            val call = callsApiImpl!!.incomingCall
                            if (call != null) {
                                // The ID is recorded whether or not FlipToSilence is on; only the
                                // delayed repost depends on that setting.
                                mShushedCallId = call.callId
                                //turn off the sound and vibration permanently for the ringing call

                                //We need to update notification when phone is ringing
                                Log.d(TAG, "onSensorChanged: turn off the sound and vibration")
                                if (mSettings.getBool(ESetting.FlipToSilence)) {
                                    // After one second on the main looper the call is reposted;
                                    // getNotificationType then gives IncomingCallSilent or
                                    // IncomingCallSilentWithoutHeadsUp for this shushed ID.
                                    Handler(Looper.getMainLooper())
                                            .postDelayed({ updateIncomingPhoneNotification(call) }, 1000)
                                } else {
                                    Log.d(TAG, "onSensorChanged: Flip to silence is turned off, don't silence ringing")
                                }
                            }
                        }
                        // The state is updated and logged only on a change, so repeated face-down
                        // readings cost nothing.
                        if (mCurrentFacing != ESensorDevice.FaceDown) {
                            Log.i(TAG, "DOWN")
                            mCurrentFacing = ESensorDevice.FaceDown
                        }
                    } else {
                        if (mCurrentFacing != ESensorDevice.FaceUp) {
                            Log.i(TAG, "UP")
                            mCurrentFacing = ESensorDevice.FaceUp
                        }
                    }
                }
            }

            // Accuracy changes are ignored; only the z reading matters.
            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        }

        //Listener for screen off event.
        mScreenOff = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The safe call ignores broadcasts that arrive before any calls API exists, or
                // while no call is ringing.
                val call = callsApiImpl?.incomingCall
                if (call != null) {
                    // The receiver also gets SCREEN_ON and USER_PRESENT, but only SCREEN_OFF acts.
                    // Turning the screen off while ringing silences that call for the rest of its
                    // ring.
                    if (Intent.ACTION_SCREEN_OFF == intent.action) {
                        Log.d(TAG, "onReceive: ACTION_SCREEN_OFF")
                        //turn off the sound and vibration permanently for the ringing call
                        mSilencedCallId = call.callId
                        Log.d(TAG, "Incoming call id: $mSilencedCallId")

                        //We need to update notification when phone is ringing
                        updateIncomingPhoneNotification(call)
                    }
                }
            }
        }
        // register only after the receiver exists
        listenForScreenTurningOff()
    }

    /**
     * Replaces a channel with a copy under a new ID, carrying importance, vibration, lights, DND
     * bypass, badge and group over from the old one, with its sound taken from the current
     * Ringtone setting. A new ID is needed because the platform keeps a channel's sound once
     * created, and recreating under the same ID restores its old settings.
     */
    private fun deleteOldAndCreateNewChannel(notificationChannelId: String, withoutHeadsUp: Boolean) {
        val channel = mNotificationManager.getNotificationChannel(notificationChannelId)
        Log.d(TAG, "Recreate notificationChannel id: $notificationChannelId")
        // Missing channel: nothing is deleted and no ID is advanced.
        if (channel == null) {
            Log.d(TAG, "Recreate notificationChannel is null, id: $notificationChannelId")
            return
        }

        // delete old channel and create new with updated settings
        mNotificationManager.deleteNotificationChannel(notificationChannelId)
        // The old channel object is a local snapshot, so its values can still be copied after the
        // system channel is deleted.
        val notificationChannelName = channel.name.toString()
        val newId: Int?
        var newChannelID: String? = null
        if (!withoutHeadsUp) {
            // Heads-up case: IncomingCallChannelId 6 becomes 7 and is stored, and the new channel
            // ID is "7".
            newId = mSettings.getInt(ESetting.IncomingCallChannelId) + 1
            mSettings.set(ESetting.IncomingCallChannelId, newId)
            newChannelID = newId.toString()
        } else {
            // Without heads-up case: with IncomingCallChannelId at 6 the new ID is
            // "withoutHeadsUpId7"; only WithoutHeadsUpChannelId is stored, and
            // IncomingCallChannelId stays 6.
            newId = mSettings.getInt(ESetting.IncomingCallChannelId) + 1
            newChannelID = "withoutHeadsUpId$newId"
            mSettings.set(ESetting.WithoutHeadsUpChannelId, newChannelID)
        }
        Log.d(TAG, "deleteOldAndCreateNewChannel: newChannelID: $newChannelID")
        val mChannelWithHeadsUp = NotificationChannel(newChannelID, notificationChannelName, channel.importance)
        mChannelWithHeadsUp.vibrationPattern = channel.vibrationPattern
        mChannelWithHeadsUp.enableVibration(channel.shouldVibrate())
        mChannelWithHeadsUp.enableLights(channel.shouldShowLights())
        val customRingtoneUriStr = mSettings.getStr(ESetting.Ringtone)
        val customRingtoneUri: Uri?
        customRingtoneUri = if (customRingtoneUriStr == null || customRingtoneUriStr.isEmpty()) {
            null
        } else {
            Uri.parse(mSettings.getStr(ESetting.Ringtone))
        }
        Log.d(TAG, "onSettingsChanged: customRingtoneUri: $customRingtoneUri")
        // A null or empty Ringtone setting gives a null URI, and the new channel is then silent;
        // audio attributes come from the old channel.
        mChannelWithHeadsUp.setSound(customRingtoneUri, channel.audioAttributes)
        mChannelWithHeadsUp.setBypassDnd(channel.canBypassDnd())
        mChannelWithHeadsUp.setShowBadge(channel.canShowBadge())
        mChannelWithHeadsUp.group = channel.group
        Log.d(TAG, "new Channel: $mChannelWithHeadsUp")
        // The new ID is already in settings, so getChannelId picks up this channel for the next
        // post.
        mNotificationManager.createNotificationChannel(mChannelWithHeadsUp)
        Log.d(TAG, "onSettingsChanged: old incoming channel deleted and new is created with id: " + mChannelWithHeadsUp.id)
    }

    /**
     * Replaces a stored Ringtone ending in "chromebook_ringtone" with the default from
     * SettingDefaults; any other value, including null, is left untouched.
     */
    private fun checkAndCorrectRingtoneSetting() {
        Log.d(TAG, "checkAndCorrectRingtoneSetting: current Ringtone settings: " + mSettings.getStr(ESetting.Ringtone))
        val incomingCallRingtone = mSettings.getStr(ESetting.Ringtone)
        //chromebook ringtone no longer exists
        if (incomingCallRingtone != null && incomingCallRingtone.endsWith("chromebook_ringtone")) {
            // SettingDefaults.get must return non-null here.
            val defaultRingtone = SettingDefaults.get(mAppContext)!!.getStr(ESetting.Ringtone)
            Log.d(TAG, "checkAndCorrectRingtoneSetting: set correct ringtone: $defaultRingtone")
            mSettings.set(ESetting.Ringtone, defaultRingtone)
        }
    }

    /**
     * Undoes what init set up: the calls API listener, the screen-off receiver and the three
     * subscriptions. callsApiImpl must be non-null by now.
     */
    fun destroy() {
        callsApiImpl!!.removeListener(this)
        mAppContext.unregisterReceiver(mScreenOff)
        mQuickResponseActive.dispose()
        mCallUIActive.dispose()
        callsApiDisposable.dispose()
    }

    /**
     * Handles the answer and decline actions; their action strings and ID extras match those put
     * on the intents in addActionButtons. Null intents, null actions and other actions are
     * ignored.
     */
    fun handleAction(intent: Intent?) {
        if (intent == null) {
            return
        }
        if (intent.action == null) {
            return
        }
        when (intent.action) {
            "NOTIFICATION_DECLINE_CALL" -> {
                // A missing extra reads as call ID 0.
                val declinedCallId = intent.getIntExtra(NOTIFICATION_DECLINE_CALL_ID_EXTRA, 0)
                // All four types are cancelled because reposts can have moved the call between
                // types, and only the ID is known here.
                NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(declinedCallId),
                        NotificationParams.ENotificationType.IncomingCall, mNotificationManager)
                NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(declinedCallId),
                        NotificationParams.ENotificationType.IncomingCallSilent, mNotificationManager)
                NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(declinedCallId),
                        NotificationParams.ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager)
                NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(declinedCallId),
                        NotificationParams.ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager)
                // Stops flip detection so the declined call is not reposted by a late shush.
                mSensorManager.unregisterListener(mSensorListener)
                // The phone controller is told of the decline only after the notification is gone.
                mPhoneC.incomingVoipCallDeclined(declinedCallId)
            }

            "NOTIFICATION_ANSWER_CALL" -> {
                val answerCallId = intent.getIntExtra(NOTIFICATION_ANSWER_CALL_ID_EXTRA, 0)
                NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(answerCallId),
                        NotificationParams.ENotificationType.IncomingCall, mNotificationManager)
                NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(answerCallId),
                        NotificationParams.ENotificationType.IncomingCallSilent, mNotificationManager)
                NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(answerCallId),
                        NotificationParams.ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager)
                NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(answerCallId),
                        NotificationParams.ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager)
                mSensorManager.unregisterListener(mSensorListener)
                // Answers through the calls API, then opens the call activity.
                callsApiImpl!!.answer()

                //start call activity
                val callIntent = Intent(mAppContext, ModuleClassFinder.getInstance().callActivityClass)
                // NEW_TASK is required when starting an activity from the application context;
                // CLEAR_TOP reuses an existing call activity in the task.
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                callIntent.setAction(Intent.ACTION_VIEW)

                // Disable wizard if active.
                callIntent.putExtra("AVOID_WIZARD", true)
                // Any failure to start the activity is logged and the answered call goes on.
                try {
                    Log.d(TAG, "Starting activity: $callIntent")
                    mAppContext.startActivity(callIntent)
                } catch (e: Exception) { // must catch any stray exceptions
                    Log.fail(TAG, "", e)
                }
            }
        }
    }

    /**
     * Builds the caller text. If the display name is "Anonymous" it is replaced by the localized
     * string, and the number is prefixed when ShowNumberInNotification is on.
     */
    private fun getContentText(call: CallInfo): String {
        var remoteDisplayName = call.remoteDisplayName
        if (call.remoteDisplayName != null && call.remoteDisplayName == "Anonymous") {
            remoteDisplayName = mAppContext.getString(R.string.tAnonymous)
        }

        // Add number to display name if requested.
        if (mSettings.getBool(ESetting.ShowNumberInNotification)) {
            // For example, if removeDomain yields "1234" and ShowUriDomain is off, display name
            // "Alice" becomes "1234 Alice"; with ShowUriDomain on, the unsipified number including
            // its domain is prefixed instead.
            val notificationNumber = SipAddressUtils.unSipify(call.remoteUri)
            val numberWithoutDomain = SipAddressUtils.removeDomain(notificationNumber)
            val numberToAdd = if (mSettings.getBool(ESetting.ShowUriDomain)) notificationNumber else numberWithoutDomain
            // The check uses the number without its domain, so a name that already contains it is
            // not prefixed twice.
            if (!remoteDisplayName.contains(numberWithoutDomain)) {
                remoteDisplayName = "$numberToAdd $remoteDisplayName"
            }
        }
        Log.d(TAG, "updateIncomingPhoneNotification: contentText: $remoteDisplayName")
        return remoteDisplayName
    }

    /**
     * Chooses the video or audio title and, when NotificationsShowAccount is on and the call has
     * an account, appends the account name in parentheses.
     */
    private fun getContentTitle(call: CallInfo): String {
        var contentTitle: String
        // A video call gets the video title only while VideoEnabled is on; otherwise it is shown
        // as audio.
        if (call.isIncomingVideoCall && mSettings.getBool(ESetting.VideoEnabled)) {
            contentTitle = mAppContext.getString(R.string.tIncomingVideoCall)
        } else {
            contentTitle = mAppContext.getString(R.string.tIncomingAudioCall)
        }

        // Append account if requested.
        if (mSettings.getBool(ESetting.NotificationsShowAccount)) {
            val account = call.account
            if (account != null) {
                contentTitle += " (" + account.getStr(EAccountSetting.AccountName) + ")"
            }
        }
        return contentTitle
    }

    /**
     * Picks the notification type by first match: auto-answer, then quick response, screen-off
     * silencing, the flip shush, and last the heads-up setting. A second pass makes any sounding
     * type silent while another call is active.
     */
    private fun getNotificationType(call: CallInfo, callFocusedAndShushed: Boolean): ENotificationType {
        var notificationType: ENotificationType
        // An auto-answered call never gets heads-up; an AutoAnswerTimer of 0 makes it fully
        // silent, while any other timer lets it keep sound.
        if (call.isAutoAnswer) {
            //if incoming call is auto answered, only post silent notification
            if (mSettings.getLong(ESetting.AutoAnswerTimer) == 0L) {
                // auto answer call is activation when auto answer timer set to immediate(0s)
                notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp
            } else {
                notificationType = ENotificationType.IncomingCallWithoutHeadsUp
            }
        } //if quick response was chosen. Only post silent notficiation but limit it to the call user has responded to.
        //When quick response is used we need to minimize ringing sound as much as we can.
        else if (call.callId == mQuickResponseChosenForCallId) {
            // Only the call marked by quick response is affected; other calls go on to the later
            // branches.
            notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp
        } //If the screen was turned off while ringing, post a silent notification without heads up.
        else if (call.callId == mSilencedCallId) {
            // Set by the screen-off receiver for the ringing call.
            notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp
        } else if (call.callId == mShushedCallId) {
            //if phone is flipped and heads up notification settings is turned on and the call activity is not focused
            //then display the silent notification with heads up
            if (mSettings.getBool(ESetting.NotificationsUseHeadsUp) && !callFocusedAndShushed) {
                // A flipped phone still shows a heads-up, silent, when heads-up is on and the call
                // activity is not focused; with the activity focused it drops to the quiet type.
                notificationType = ENotificationType.IncomingCallSilent
            } else {
                notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp
            }
        } else if (mSettings.getBool(ESetting.NotificationsUseHeadsUp) || mustUseHeadsUp()) {
            // mustUseHeadsUp forces the heads-up channel even when the user turned heads-up off.
            notificationType = ENotificationType.IncomingCall
        } else {
            notificationType = ENotificationType.IncomingCallWithoutHeadsUp
        }
        Log.d(TAG, "Selected notification type: $notificationType")


        //if there is an active call, do not sound and vibrate
        if (callsApiImpl!!.activeCall != null) {
            // Example: IncomingCall becomes IncomingCallSilent and IncomingCallWithoutHeadsUp
            // becomes IncomingCallSilentWithoutHeadsUp; types already silent stay as they are.
            Log.d(TAG, "updateIncomingPhoneNotification: if there is an active call, do not sound and vibrate")
            if (notificationType == ENotificationType.IncomingCall) {
                notificationType = ENotificationType.IncomingCallSilent
            }
            if (notificationType == ENotificationType.IncomingCallWithoutHeadsUp) {
                notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp
            }
            Log.d(TAG, "updateIncomingPhoneNotification: notificationType = $notificationType")
        }
        return notificationType
    }

    /**
     * Maps each type to the channel created in init or recreated by deleteOldAndCreateNewChannel;
     * the two sounding IDs are read from settings at call time, so a recreated channel is used at
     * once.
     */
    private fun getChannelId(notificationType: ENotificationType): String {
        val channelId: String?
        channelId = when (notificationType) {
            ENotificationType.IncomingCall -> mSettings.getInt(ESetting.IncomingCallChannelId).toString()
            ENotificationType.IncomingCallSilent -> "incoming_calls_silent_channel_id"
            ENotificationType.IncomingCallWithoutHeadsUp -> mSettings.getStr(ESetting.WithoutHeadsUpChannelId)
            ENotificationType.IncomingCallSilentWithoutHeadsUp -> "incoming_calls_silent_without_headsup_channel_id"
            else -> {
                // Any other type is logged as a bug and falls back to the heads-up channel.
                Log.bug(TAG, "Unexpected type: $notificationType")
                mSettings.getInt(ESetting.IncomingCallChannelId).toString()
            }
        }
        // Fails if WithoutHeadsUpChannelId is null when that type is chosen.
        return channelId!!
    }

    /**
     * Builds the notification on the channel for the type. Only the two heads-up types get a
     * full-screen intent and, where shouldAddAnswerAndDeclineButtons allows it, answer and decline
     * controls.
     */
    private fun getNotificationForAndroidOAndAbove(call: CallInfo, notificationType: ENotificationType, notificationID: Int): Notification {
        val mBuilder = Notification.Builder(mAppContext, getChannelId(notificationType))
        mBuilder.setShowWhen(false)
        // With NotificationsWearOS on, the notification is not marked ongoing, so the user can
        // dismiss it.
        if (!BriaGraph.getSettings().getBool(ESetting.NotificationsWearOS)) {
            mBuilder.setOngoing(true)
        }
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_incall)

        val contentIntent = Intent(mAppContext, ModuleClassFinder.getInstance().callActivityClass)
        mBuilder.setColor(mBranding.colorBrandTint)
        mBuilder.setColorized(true)
        contentIntent.setAction("com.lanvino.voip.action.ACTIVE_CALL")


        // The notification ID is the request code, so each call gets its own PendingIntent;
        // FLAG_CANCEL_CURRENT drops any earlier one with the same ID and intent.
        val contentPendingIntent = PendingIntent.getActivity(mAppContext, notificationID,
                contentIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        mBuilder.setContentIntent(contentPendingIntent)
        mBuilder.setCategory(Notification.CATEGORY_CALL)
        // Every type names the caller; the buttons' layouts below may set their own text.
        mBuilder.setContentTitle(getContentTitle(call))
        mBuilder.setContentText(getContentText(call))
        //only show full screen intent for incoming calls, otherwise just open app
        if (notificationType == ENotificationType.IncomingCall
                || notificationType == ENotificationType.IncomingCallSilent) {

            //Launch the call view directly when possible by sending an empty intent.
            var fullScreenIntent: Intent
            // isInteractive reports whether the screen is on and usable.
            val isInteractive = mSystemServices.getPowerManager().isInteractive
            Log.d(TAG, "updateIncomingPhoneNotification: isInteractive " + isInteractive)
            // When the device is interactive, the full-screen intent holds an empty Intent and the
            // notification is shown as a heads-up; otherwise it targets the call activity.
            fullScreenIntent = if (isInteractive) {
                Intent()
            } else {
                Intent(mAppContext, ModuleClassFinder.getInstance().callActivityClass)
            }
            val fullScreenPendingIntent = PendingIntent.getActivity(mAppContext, notificationID,
                    fullScreenIntent, PendingIntent.FLAG_IMMUTABLE)
            // Passing true marks the full-screen intent as high priority.
            mBuilder.setFullScreenIntent(fullScreenPendingIntent, true)
            // From Android S the call-style template is used; earlier versions get plain action
            // buttons that go through the service.
            if (shouldAddAnswerAndDeclineButtons()) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    addActionButtonsForAndroidS(call, notificationID, mBuilder)
                } else {
                    addActionButtons(call, notificationID, mBuilder)
                }
            }
        }
        return mBuilder.build()
    }

    /**
     * Builds the call-style template whose answer and decline buttons open the call activity with
     * the call ID and AVOID_WIZARD extras.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private fun addActionButtonsForAndroidS(call: CallInfo,
                                            notificationID: Int,
                                            mBuilder: Notification.Builder) {
        val decline = Intent(mAppContext, ModuleClassFinder.getInstance().callActivityClass)
        decline.setAction("CALL_ACTIVITY_DECLINE")
        decline.putExtra("NOTIFICATION_INCOMING_CALL_ID_EXTRA", call.callId)
        decline.putExtra("AVOID_WIZARD", true)
        // Both PendingIntents share the request code and component but differ in action, so the
        // system keeps them as two separate PendingIntents.
        val declinePendingIntent = PendingIntent.getActivity(mAppContext, notificationID, decline, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val answer = Intent(mAppContext, ModuleClassFinder.getInstance().callActivityClass)
        answer.setAction("CALL_ACTIVITY_ANSWER")
        answer.putExtra("NOTIFICATION_INCOMING_CALL_ID_EXTRA", call.callId)
        answer.putExtra("AVOID_WIZARD", true)
        val answerPendingIntent = PendingIntent.getActivity(mAppContext, notificationID, answer, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val caller = Person.Builder()
                .setName(getContentText(call))
                .setImportant(true)
                .build()
        mBuilder.addPerson(caller)
        // The call style shows the caller Person's name, so the content text is set to the call
        // title instead of repeating the caller.
        mBuilder.setContentText(getContentTitle(call))
        mBuilder.setStyle(Notification.CallStyle.forIncomingCall(caller, declinePendingIntent, answerPendingIntent))
    }

    /**
     * Adds decline and answer actions whose PendingIntents start the service with the actions that
     * handleAction recognises, each carrying the call ID.
     */
    private fun addActionButtons(call: CallInfo, notificationID: Int, mBuilder: Notification.Builder) {
        //Decline
        val decline = Intent(mAppContext, ModuleClassFinder.getInstance().serviceClass)
        decline.action = "NOTIFICATION_DECLINE_CALL"
        decline.putExtra(NOTIFICATION_DECLINE_CALL_ID_EXTRA, call.callId)
        // Decline and answer differ only in action and extra, and the action alone keeps their
        // PendingIntents distinct under the same request code.
        val declinePendingIntent = PendingIntent.getService(mAppContext, notificationID, decline, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val actionDecline = Notification.Action
                .Builder(Icon.createWithResource(mAppContext, R.drawable.ic_notification_dissmis), mAppContext.getString(R.string.tDecline), declinePendingIntent)
                .build()
        mBuilder.addAction(actionDecline)
        //Answer
        val answer = Intent(mAppContext, ModuleClassFinder.getInstance().serviceClass)
        answer.action = "NOTIFICATION_ANSWER_CALL"
        answer.putExtra(NOTIFICATION_ANSWER_CALL_ID_EXTRA, call.callId)
        val answerPendingIntent = PendingIntent.getService(mAppContext, notificationID, answer, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val actionAnswer = Notification.Action
                .Builder(Icon.createWithResource(mAppContext, R.drawable.ic_notification_answer), mAppContext.getString(R.string.tAnswer), answerPendingIntent)
                .build()
        mBuilder.addAction(actionAnswer)
        // Person objects need Android P, so older versions get no caller person.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val caller = Person.Builder()
                    .setName(getContentText(call))
                    .setImportant(true)
                    .build()
            mBuilder.addPerson(caller)
        }
        mBuilder.setContentText(getContentText(call))
        mBuilder.setContentTitle(getContentTitle(call))
    }

    /**
     * Buttons are left out only when FeatureGenband is on and the chosen account passes
     * FriendUtils.isCCCDEnabledForAccount; in every other case they are added.
     */
    private fun shouldAddAnswerAndDeclineButtons(): Boolean {
        if (mSettings.getBool(ESetting.FeatureGenband)) {
            var account = mAccounts.getPrimaryAccount()
            // Without a primary account, the account of the current incoming call is used, if
            // there is one.
            if (account == null && callsApiImpl!!.incomingCall != null) {
                account = callsApiImpl!!.incomingCall!!.account
            }
            if (account != null && FriendUtils.isCCCDEnabledForAccount(account, mAppContext)) {
                return false
            }
        }
        return true
    }

    /**
     * Reposts the notification for a call. It does nothing for a null call, or when the call
     * activity has focus and the call was not shushed.
     */
    private fun updateIncomingPhoneNotification(call: CallInfo?) {
        if (call == null) {
            Log.e(TAG, "No call info.")
            return
        }
        Log.d(TAG, "updateIncomingPhoneNotification for call id: " + call.callId)
        val focusedActivity = AbstractActivity.getFocusedActivity()
        var callFocusedAndShushed = false
        // A shushed call is still reposted while the call activity has focus, and that flag steers
        // getNotificationType to the type without heads-up.
        if (focusedActivity != null && focusedActivity.javaClass == ModuleClassFinder.getInstance().callActivityClass) {
            if (call.callId != mShushedCallId) {
                //Default action, don't show the notification when call activity is already shown
                Log.d(TAG, "Call activity is shown, skipping notification.")
                return
            } else {
                callFocusedAndShushed = true
            }
        }
        val notificationType = getNotificationType(call, callFocusedAndShushed)
        val id = generateIncomingCallNotificationId(call.callId)
        Log.d(TAG, "updateIncomingPhoneNotification: call status: " + call.state + " notificationID = " + id)
        var notification = getNotificationForAndroidOAndAbove(call, notificationType, id)
        // FLAG_INSISTENT repeats the channel's sound until the notification is cancelled or the
        // user acts on it.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT
        postNotification(id, notification, mNotificationManager)
        // Passes the type and ID to addToActiveMap after posting.
        addToActiveMap(notificationType, id)
    }

    /**
     * Returns true only on Android Q or later, while the app is in the background and without
     * overlay permission; in that case the heads-up type is chosen, as it is the one that carries
     * a full-screen intent.
     */
    private fun mustUseHeadsUp(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                BriaGraph.backgroundOrForegroundObservable.currentState == BackgroundOrForegroundState.Background &&
                !BriaGraph.permissionChecker.getSpecialPermissions().canDrawOverlays()) {
            true
        } else false
    }

    /**
     * Registers the screen-off receiver with the application context; destroy unregisters it.
     */
    private fun listenForScreenTurningOff() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        mAppContext.registerReceiver(mScreenOff, filter)
    }

    //---------------------------------- CallsApiListener Interface Stuffs --------------------------
    override fun onCallIdUpdated(oldCallId: Int, newCallId: Int) {}
    /**
     * Handles incoming calls only: it may replace the display name with a matched contact, posts
     * the notification, and only then starts flip detection.
     */
    override fun onNewCall(newCall: CallInfo, first: Boolean) {
        if (newCall.isIncoming) {
            Log.d(TAG, "onNewCall: call id:" + newCall.callId)
            if (mSettings.getBool(ESetting.CallerIdContactsMatching)) {
                //performance log for contact matching
                val trace = PerfLog.startTrace("NotificationIncomingCall#ContactMatching")
                // The contact lookup runs on the calling thread, and a trace measures how long it
                // takes.
                val contact = mFindContactByNumber.apply(newCall.searchData)
                trace.stop()
                if (contact != null) {
                    //if call ui is already running, do not update incoming notification with contact data
                    if (!mIsCallUIActive!!) {
                        // Changes the CallInfo itself, so later reposts of this call keep the
                        // contact name.
                        newCall.remoteDisplayName = contact.displayName
                        Log.d(TAG, "onNewCall: contacts found, newCall id: " + newCall.callId)
                    } else {
                        Log.d(TAG, "onNewCall: contacts found, newCall id: " + newCall.callId +
                                "call UI is active, do not update incoming notification")
                    }
                }
            }
            updateIncomingPhoneNotification(newCall)
            // SENSOR_DELAY_NORMAL is enough for the flip check; the listener stays registered
            // until the call ends, is answered or is declined.
            mSensorManager.registerListener(mSensorListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                    SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    /**
     * Cancels every possible type for the ended call, stops flip detection and resets the
     * orientation state for the next ring.
     */
    override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
        Log.d(TAG, "onCallEnded: call state: " + endedCall.state + " notificationID: " + generateIncomingCallNotificationId(endedCall.callId))
        NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(endedCall.callId),
                ENotificationType.IncomingCall, mNotificationManager)
        NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(endedCall.callId),
                ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager)
        NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(endedCall.callId),
                ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager)
        NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(endedCall.callId),
                ENotificationType.IncomingCallSilent, mNotificationManager)
        mSensorManager.unregisterListener(mSensorListener)
        // With None, a new call's first face-down reading cannot count as a shush, because a shush
        // needs FaceUp first.
        mCurrentFacing = ESensorDevice.None
    }

    /**
     * Once the call becomes ACTIVE its ringing notification is removed in all four types; other
     * state changes leave it in place.
     */
    override fun onCallUpdated(call: CallInfo) {
        if (call.state == ECallState.ACTIVE) {
            Log.d(TAG, "onCallUpdated: call state: " + call.state + " notificationID: " + generateIncomingCallNotificationId(call.callId))
            NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(call.callId),
                    ENotificationType.IncomingCall, mNotificationManager)
            NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(call.callId),
                    ENotificationType.IncomingCallSilent, mNotificationManager)
            NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(call.callId),
                    ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager)
            NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(call.callId),
                    ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager)
        }
    }

    /**
     * These callbacks do not affect the incoming-call notification.
     */
    override fun onCallRecordingStatusChanged() {}
    override fun onCallRecordingStartRequested() {}
    override fun onOutputChanged(output: EPhoneAudioOutput) {}
    override fun onActiveCallChanged(newActiveCall: CallInfo) {}

    /**
     * Orientation states used by the flip check; None is the reset state after a call ends.
     */
    enum class ESensorDevice {
        None, FaceDown, FaceUp
    }

    /**
     * The two extra keys link the intents built in addActionButtons to the reads in handleAction.
     */
    companion object {
        private const val TAG = "NotificationIncomingCall"
        private const val NOTIFICATION_ANSWER_CALL_ID_EXTRA = "NOTIFICATION_ANSWER_CALL_ID_EXTRA"
        private const val NOTIFICATION_DECLINE_CALL_ID_EXTRA = "NOTIFICATION_DECLINE_CALL_ID_EXTRA"
    }
}
