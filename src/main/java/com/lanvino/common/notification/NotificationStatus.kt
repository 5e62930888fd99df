/*
 * Keeps one ongoing status-bar notification that summarizes how many accounts are registered, on
 * push, or failed, and uses it to hold ControllersService in the foreground. The constructor reads
 * the enable setting and the current network type, creates the channel, then attaches observers
 * for settings, network events, account list changes, channel state changes and locale changes.
 * Every one of these triggers ends in updateAccountNotification, which counts accounts, picks
 * text, icon, priority and tap action, and posts through startForeground. createTemporaryStatus
 * posts a placeholder with the same channel and id so the first real update replaces it. destroy
 * undoes each subscription made in init.
 */
package com.lanvino.common.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.network.NetworkStateReceiver.ENetworkType
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.ControllersService
import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * The getString and notificationManager parameters are used only to create the channel during
 * construction; the other parameters are kept or subscribed to for the object's lifetime.
 */
class NotificationStatus(
        private val mAppContext: Context,
        getString: (resId: Int) -> String,
        localeChangedObservable: Observable<GenericSignal>,
        private val settings: Settings,
        notificationManager: NotificationManagerCompat,
        private val accounts: IAccounts,
        networkStateReceiver: NetworkStateReceiver) {

    /**
     * Static helpers, so the service can show its first notification before a NotificationStatus
     * instance exists.
     */
    companion object {

        /**
         * Creating a channel whose id already exists does not add a second one; Android keeps one
         * channel per id and may update its name and description.
         */
        fun createChannel(getString: (resId: Int) -> String, notificationManager: NotificationManagerCompat) {
            val name = getString(R.string.tNotificationChannelConnectivityTitle)
            val description = getString(R.string.tNotificationChannelConnectivityDescription)
            // On Android 8 and later the channel importance, not the builder priority set on each
            // notification, decides how intrusive the notification is, so these notifications stay
            // low-key even with PRIORITY_HIGH or PRIORITY_MAX.
            val importance = NotificationManager.IMPORTANCE_LOW

            val mChannel = NotificationChannel(channelId, name, importance)

            mChannel.description = description
            mChannel.setShowBadge(false)
            notificationManager.createNotificationChannel(mChannel)
        }

        /**
         * Posts a "starting application" placeholder with the not-registered icon while no account
         * state is known yet, using the service itself as context and string source.
         */
        fun createTemporaryStatus(service: ControllersService) {
            val notificationManager = NotificationManagerCompat.from(service)
            createChannel({ id -> service.getString(id) }, notificationManager)

            val notificationBuilder = NotificationCompat.Builder(service, channelId)

            // Set intent
            val intent = Intent(service, ModuleClassFinder.getInstance().mainActivityClass)
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent;
            // FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
            val pIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)
            notificationBuilder.setContentIntent(pIntent)

            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_notregistered)
            notificationBuilder.setWhen(System.currentTimeMillis())
            notificationBuilder.setContentTitle(service.getString(R.string.tStatusBarNotification))
            notificationBuilder.setContentText(service.getString(R.string.tStartingApplication))
            notificationBuilder.priority = NotificationCompat.PRIORITY_HIGH
            notificationBuilder.setOngoing(true)
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_STATUS)

            Log.d(TAG, "Starting service in foreground.")
            // Any exception from building the notification or from startForeground is only logged,
            // so service startup goes on; the id is then not recorded in the active map.
            try {
                // Start foreground service
                val notification = notificationBuilder.build()
                service.startForeground(notificationId, notification)
                Log.d(TAG, "Started service in foreground.")
                // Recorded only after startForeground returned without throwing.
                NotificationHelper.addToActiveMap(
                        NotificationParams.ENotificationType.Ongoing, notificationId)
            } catch (e: Exception) {
                Log.fail(TAG, e)
            }
        }

        private const val TAG = "NotificationStatus"
        /**
         * Shared by the placeholder and the regular status notification, so both post to the same
         * channel.
         */
        const val channelId = "connectivity_channel_id"
        /**
         * Both posting paths use this id, so each startForeground call replaces the notification
         * already shown instead of adding one; startForeground does not accept id 0.
         */
        const val notificationId = 1
    }

    /**
     * When false, updateAccountNotification returns at once and nothing is posted; only the
     * settings observer changes it after init.
     */
    private var mNotificationsStatusEnabled = false
    /**
     * Last known network type, updated by the network subscription and passed to every rebuild
     * triggered by accounts, settings or locale.
     */
    private var mNetworkType: ENetworkType = networkStateReceiver.activeNetworkEvent.networkType
    /**
     * Kept in a field so destroy can detach the same instance; the field also keeps the lambda
     * referenced while this object lives.
     */
    private var mSettingsObserver: ISettingsObserver

    private val localeChangedDisposable: Disposable
    /**
     * Always assigned in init; disposed in destroy.
     */
    private var networkDisposable: Disposable?

    private val accountsChangeObserver: IAccountsChangeObserver = IAccountsChangeObserver { changes ->
        Log.d(TAG,
                "onAccountsChanged changes: $changes, network: $mNetworkType")
        updateAccountNotification(mNetworkType)
    }

    private val accountsStateObserver = object : IAccountsStateObserver {
        // Overall registration state changes trigger nothing here; updates come from channel state
        // changes and account list changes.
        override fun onStateChanged(account: Account, state: ERegistrationState) {
        }

        override fun onChannelStateChanged(account: Account,
                                           channel: AbstractRegistrationManager.RegistrationChannelId,
                                           state: IRegistrationChannelState) {
            // No update while the account is still Registering, so the notification changes only
            // once the account leaves that state.
            if (account.state != ERegistrationState.Registering) {
                Log.d(TAG,
                        "onChannelStateChanged account: $account , channel: $channel , state: $state, network: $mNetworkType")
                updateAccountNotification(mNetworkType)
            }
        }
    }

    /**
     * Order matters: the enable flag and network type are read and the channel created before any
     * observer can call updateAccountNotification.
     */
    init {
        mNotificationsStatusEnabled = settings.getBool(ESetting.NotificationsStatusEnabled)
        mNetworkType = networkStateReceiver.activeNetworkEvent.networkType
        createChannel(getString, notificationManager)
        // Enabling the setting rebuilds and reposts the notification; disabling calls
        // stopForeground(true), which takes the service out of the foreground and removes the
        // notification, and later triggers return early because the flag is false.
        mSettingsObserver = ISettingsObserver { changedSettings ->
            if (changedSettings.contains(ESetting.NotificationsStatusEnabled)) {
                mNotificationsStatusEnabled = settings.getBool(ESetting.NotificationsStatusEnabled)
                if (mNotificationsStatusEnabled) {
                    Log.d(TAG, "onSettingsChanged network: $mNetworkType")
                    updateAccountNotification(mNetworkType)
                } else {
                    ControllersService.get()?.stopForeground(true)
                }
            }
        }
        // Network events are subscribed on the IO scheduler but delivered on the main thread, so
        // mNetworkType is written and the notification rebuilt on the main thread.
        val networkFlow = networkStateReceiver.networkEventFlowable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        // Each event stores the new type first, so the rebuild and later rebuilds from other
        // triggers see it.
        networkDisposable = networkFlow.subscribeBy(
                onError = { Log.fail(TAG, "networkDisposable error", it) },
                onComplete = { Log.w(TAG, "networkDisposable complete") },
                onNext = {
                    mNetworkType = it.networkType
                    updateAccountNotification(mNetworkType)
                }
        )

        // The observer is registered only for NotificationsStatusEnabled, matching the single key
        // it checks.
        settings.attachWeakObserver(mSettingsObserver, setOf(ESetting.NotificationsStatusEnabled))
        accounts.attachChangeObserver(accountsChangeObserver)
        accounts.attachStateObserver(accountsStateObserver)
        // A locale change reposts the notification because all texts are fetched from resources
        // anew on each update.
        localeChangedDisposable = localeChangedObservable.subscribe(
                { setupNotification() },
                { e -> Log.fail(TAG, e) }
        )
    }

    /**
     * Public way to force a rebuild with the cached network type.
     */
    fun setupNotification() {
        updateAccountNotification(mNetworkType)
    }

    /**
     * Removes the foreground notification and detaches each observer and subscription made in
     * init; until this runs, the accounts, settings and network sources keep calling into this
     * object.
     */
    fun destroy() {
        ControllersService.get()?.stopForeground(true)

        settings.detachObserver(mSettingsObserver)
        accounts.detachChangeObserver(accountsChangeObserver)
        accounts.detachStateObserver(accountsStateObserver)
        localeChangedDisposable.dispose()
        networkDisposable?.dispose()
    }

    /**
     * Counts accounts into registered, push and failed-push buckets, chooses title text, icon,
     * priority and tap action from those counts, the primary account, settings and the given
     * network type, then reposts through startForeground with the shared id; returns without
     * posting if status notifications are disabled.
     */
    private fun updateAccountNotification(eNetworkType: ENetworkType) {
        if (!mNotificationsStatusEnabled) {
            return
        }
        Log.d(TAG, "Account registration status changed, network type: $eNetworkType")

        val notificationTitle = mAppContext.getString(R.string.tStatusBarNotification)
        val defaultAccount = accounts.getPrimaryAccount()
        val totalAccountsCount = accounts.getAccounts().size
        var registeredAccountsCount = 0
        var pushAccountsCount = 0
        var pushFailedAccountsCount = 0
        // The list is fetched twice, once for the size and once for iteration, so both are
        // expected to describe the same accounts.
        val accountListIter = accounts.getAccounts().iterator()

        // Each account lands in at most one bucket, first match wins: active SIP or XMPP counts as
        // registered, else active push SIP or tunnel-enabled counts as push, else failed push.
        // Example: one registered SIP, one active push and one failed push give 1, 1 and 1.
        while (accountListIter.hasNext()) {
            val account = accountListIter.next()
            when {
                AccountsFilter.ACTIVE_SIP.pass(account)
                        || AccountsFilter.ACTIVE_XMPP.pass(account) -> registeredAccountsCount++

                AccountsFilter.SIP_ACTIVE_PUSH.pass(account)
                        || account.isStrettoTunnelAccountEnabled -> pushAccountsCount++

                AccountsFilter.SIP_FAILED_PUSH.pass(account) -> pushFailedAccountsCount++
            }
        }

        // Push and failed accounts also count as not registered here; for example 1 registered of
        // 3 accounts gives true.
        val anyAccountNotRegistered = registeredAccountsCount < totalAccountsCount

        //check XMPP account registration success.
        var xmppAccountNotRegistered = false
        // Set only when no XMPP account is active and at least one XMPP account is in
        // RegistrationFailed.
        if (accounts.getAccounts(AccountsFilter.ACTIVE_XMPP).isEmpty()) {
            for (xmppAccount in accounts.getAccounts(AccountsFilter.XMPP)) {
                if (xmppAccount.state == ERegistrationState.RegistrationFailed) {
                    xmppAccountNotRegistered = true
                    break
                }
            }
        }

        // Every branch of the when below assigns all four values before the builder uses them.
        var notificationText: String?
        var icon: Int
        val intentAction: String?
        val priority: Int

        when {
            // Nothing registered: show push status if push is on and any push or failed-push
            // account exists, otherwise a logged-out or failure message.
            registeredAccountsCount == 0 -> {
                if (settings.getBool(ESetting.FeaturePush) && (pushAccountsCount > 0 || pushFailedAccountsCount > 0)) {
                    priority = NotificationCompat.PRIORITY_HIGH
                    // Exactly one push account; the failed count chooses between the single push
                    // text and the push-and-failed text, e.g. 1 push and 2 failed formats both
                    // numbers.
                    if (pushAccountsCount == 1) {
                        icon = R.drawable.ic_stat_notify_push
                        when (pushFailedAccountsCount) {
                            0 -> {
                                intentAction = null
                                notificationText = mAppContext.getString(R.string.tSingleLoggedInPush)
                            }
                            else -> {
                                intentAction = "INTENT_ACTION_SHOW_ACCOUNTS"
                                notificationText = String.format(
                                        mAppContext.getString(R.string.tMultiplePushRegisteredAndFailed),
                                        pushAccountsCount, pushFailedAccountsCount)
                            }
                        }
                        Log.d(TAG, "updateAccountNotification1 eNetworkType: $eNetworkType")
                        // Without a data network the push icon changes to not-registered and the
                        // no-network text is appended after " - ".
                        if (eNetworkType == ENetworkType.NONE) {
                            icon = R.drawable.ic_stat_notify_notregistered
                            notificationText += " - " + mAppContext.getString(
                                    R.string.tNoDataNetworkAvailable)
                        }
                    } else {
                        // Here the push count is not 1 and no pushes failed, so at least two push
                        // accounts exist, e.g. 3 gives the multiple-push text with 3.
                        if (pushFailedAccountsCount == 0) {
                            icon = R.drawable.ic_stat_notify_push
                            intentAction = null
                            notificationText = String.format(
                                    mAppContext.getString(R.string.tMultipleLoggedInPush),
                                    pushAccountsCount)
                        } else {
                            icon = R.drawable.ic_stat_notify_notregistered
                            intentAction = "INTENT_ACTION_SHOW_ACCOUNTS"
                            // Failed pushes exist and the push count is 0 or at least 2: with
                            // pushes the combined text is used, otherwise one failure gets the
                            // single text and more get the count.
                            when {
                                pushAccountsCount > 0 -> {
                                    notificationText = String.format(
                                            mAppContext.getString(R.string.tMultiplePushRegisteredAndFailed),
                                            pushAccountsCount, pushFailedAccountsCount)
                                }
                                pushFailedAccountsCount == 1 -> {
                                    notificationText = mAppContext.getString(R.string.tSinglePushFailed)
                                }
                                else -> {
                                    notificationText = String.format(
                                            mAppContext.getString(R.string.tMultiplePushFailed),
                                            pushFailedAccountsCount)
                                }
                            }
                        }
                    }
                } else {
                    // No push to show: every outcome here uses the not-registered icon and opens
                    // the accounts action.
                    icon = R.drawable.ic_stat_notify_notregistered
                    intentAction = "INTENT_ACTION_SHOW_ACCOUNTS"
                    // Failure is reported if the primary account failed or the XMPP check above
                    // found a failed XMPP account; otherwise the user is shown as logged out.
                    if ((defaultAccount != null && defaultAccount.state == ERegistrationState.RegistrationFailed) || xmppAccountNotRegistered) {
                        priority = NotificationCompat.PRIORITY_MAX
                        notificationText = mAppContext.getString(R.string.tAccountRegistrationFailed)

                        if (settings.getBool(ESetting.FeatureWifiOnlyRegistration)) {
                            Log.d(TAG,
                                    "updateAccountNotification1 FeatureWifiOnlyRegistration eNetworkType: $eNetworkType")

                            // With Wi-Fi-only registration turned on, a failure while not on Wi-Fi
                            // shows the Wi-Fi hint instead of the failure text.
                            if (eNetworkType != ENetworkType.WIFI) {
                                notificationText = mAppContext.getString(
                                        R.string.tCheckYourWiFi)
                            }
                        }
                    } else {
                        notificationText = mAppContext.getString(R.string.tLoggedOut)
                        priority = NotificationCompat.PRIORITY_HIGH
                    }
                }
            }
            // Reached only with at least one registered account; with no primary account the state
            // is null and this branch is not taken. Example: primary failed, 1 registered of 2
            // accounts, so partial login.
            defaultAccount?.state.let { it == ERegistrationState.Unregistered || it == ERegistrationState.RegistrationFailed }
                    && anyAccountNotRegistered -> {
                priority = NotificationCompat.PRIORITY_HIGH
                icon = R.drawable.ic_stat_notify_registered
                intentAction = "INTENT_ACTION_SHOW_ACCOUNTS"
                notificationText = mAppContext.getString(R.string.tPartialLoggedIn)
            }
            // One registered account: the push and failed-push counts pick the text, and the
            // count-based strings get 1 as the registered count.
            registeredAccountsCount == 1 -> {
                priority = NotificationCompat.PRIORITY_HIGH
                if (pushAccountsCount > 0) {
                    icon = R.drawable.ic_stat_notify_push
                    if (pushFailedAccountsCount > 0) {
                        intentAction = "INTENT_ACTION_SHOW_ACCOUNTS"
                        notificationText = String.format(
                                mAppContext.getString(R.string.tMultipleLoggedInWithPushAndFailed),
                                registeredAccountsCount, pushAccountsCount, pushFailedAccountsCount)
                    } else {
                        intentAction = null
                        notificationText = String.format(
                                mAppContext.getString(R.string.tMultipleLoggedInWithPush),
                                registeredAccountsCount, pushAccountsCount)
                    }
                } else if (pushFailedAccountsCount > 0) {
                    icon = R.drawable.ic_stat_notify_registered
                    intentAction = "INTENT_ACTION_SHOW_ACCOUNTS"
                    notificationText = String.format(
                            mAppContext.getString(R.string.tMultipleLoggedInWithPushFailed),
                            registeredAccountsCount, pushFailedAccountsCount)
                } else {
                    icon = R.drawable.ic_stat_notify_registered
                    intentAction = null
                    notificationText = mAppContext.getString(R.string.tSingleLoggedIn)
                }
            }
            // Same choices as the single-account case but with count strings throughout, e.g. 2
            // registered and 1 push formats 2 and 1.
            registeredAccountsCount > 1 -> {
                priority = NotificationCompat.PRIORITY_HIGH
                if (pushAccountsCount == 0) {
                    icon = R.drawable.ic_stat_notify_registered
                    if (pushFailedAccountsCount > 0) {
                        intentAction = "INTENT_ACTION_SHOW_ACCOUNTS"
                        notificationText = String.format(
                                mAppContext.getString(R.string.tMultipleLoggedInWithPushFailed),
                                registeredAccountsCount, pushFailedAccountsCount)
                    } else {
                        intentAction = null
                        notificationText = String.format(
                                mAppContext.getString(R.string.tMultipleLoggedIn),
                                registeredAccountsCount)
                    }
                } else {
                    icon = R.drawable.ic_stat_notify_push
                    if (pushFailedAccountsCount > 0) {
                        intentAction = "INTENT_ACTION_SHOW_ACCOUNTS"
                        notificationText = String.format(
                                mAppContext.getString(R.string.tMultipleLoggedInWithPushAndFailed),
                                registeredAccountsCount, pushAccountsCount, pushFailedAccountsCount)
                    } else {
                        intentAction = null
                        notificationText = String.format(
                                mAppContext.getString(R.string.tMultipleLoggedInWithPush),
                                registeredAccountsCount, pushAccountsCount)
                    }
                }
            }
            else -> {
                notificationText = null
                icon = 0
                intentAction = null
                priority = NotificationCompat.PRIORITY_HIGH
            }
        }
        val timeStamp = System.currentTimeMillis()
        val notificationBuilder = NotificationCompat.Builder(mAppContext, channelId)

        val notificationIntent = Intent(mAppContext, ModuleClassFinder.getInstance().mainActivityClass)
        // The action is null, or INTENT_ACTION_SHOW_ACCOUNTS when something needs the user's
        // attention; the main activity receives it when the notification is tapped.
        notificationIntent.action = intentAction
        Log.d(TAG, "updateAccountNotification text: $notificationText")
        // Same request code and target activity as the placeholder; FLAG_CANCEL_CURRENT replaces
        // any matching PendingIntent so the tap uses this intent.
        val pendingIntent = PendingIntent.getActivity(mAppContext, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        notificationBuilder.setContentIntent(pendingIntent)
        notificationBuilder.setSmallIcon(icon)
        notificationBuilder.setWhen(timeStamp)
        notificationBuilder.setContentTitle(notificationTitle)
        notificationBuilder.setContentText(notificationText)
        notificationBuilder.priority = priority
        notificationBuilder.setOngoing(true)
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_STATUS)

        Log.d(TAG, "Starting service in foreground.")
        try {
            // Start foreground service
            val notification = notificationBuilder.build()
            // If the service is not running, nothing is posted and only an error is logged;
            // otherwise startForeground with the shared id replaces the shown notification.
            ControllersService.get()?.run {
                this.startForeground(notificationId, notification)
                Log.d(TAG, "Started service in foreground.")
                NotificationHelper.addToActiveMap(
                        NotificationParams.ENotificationType.Ongoing, notificationId)
            } ?: Log.e(TAG, "No service.")
        } catch (e: Exception) {
            Log.fail(TAG, e)
        }
    }
}
