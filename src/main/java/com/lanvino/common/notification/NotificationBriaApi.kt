/*
 * Asks the user, through a high-importance notification, whether an external client identified by
 * its user agent may use the socket API, and reports the answer to an AccessListener. Creating the
 * object registers the notification channel. showNotification posts a notification whose Accept
 * and Decline buttons, and swiping it away, each start the module's service with an action string
 * plus the user agent and notification id as extras. handleAction reads those extras back, calls
 * the listener and cancels the notification.
 */
package com.lanvino.common.notification

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.briaapi.AccessListener
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.Log

class NotificationBriaApi(
    private val application: Application,
    private val notificationManager: NotificationManagerCompat,
    private val settings: Settings) {

    /**
     * Set only by attachListener. handleAction reads it only for the accept, decline and dismiss
     * actions, and throws there if attachListener has not run yet.
     */
    private lateinit var listener : AccessListener

    init {
        // The channel has to exist before showNotification posts to it, and the same channel id
        // string is used in both places.
        notificationManager.createNotificationChannel(
            NotificationChannel(
                "bria_web_socket_api_channel", application.getString(R.string.tBriaSocketApi),
                NotificationManager.IMPORTANCE_HIGH
            )
        )
    }

    fun attachListener(listener: AccessListener) {
        this.listener = listener
    }

    fun showNotification(userAgent : String) {
        Log.d(TAG, "Creating security notification for bria api")
        // This id is both the notification id and the base for the three request codes below. It
        // travels in every Intent so that handleAction can cancel the right notification.
        val id = NotificationHelper.getBriaApiSecurityNotificationId()
        val notification = NotificationCompat.Builder(application, "bria_web_socket_api_channel").apply {
            this.setSmallIcon(com.lanvino.common.R.drawable.company_logo)
            this.setShowWhen(false)
            this.setColorized(true)
            this.setColor(Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint)))
            this.setCategory(Notification.CATEGORY_EVENT)
            this.setContentTitle(application.getString(R.string.tBriaSocketApi))
            this.setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    application.getString(R.string.tBriaSocketApiAccsesRequest, userAgent)
                )
            )
            this.setAutoCancel(true)

            // Swiping the notification away sends this intent, and handleAction treats it the same
            // as Decline. FLAG_CANCEL_CURRENT delivers this userAgent, as for the actions below.
            Intent(application, ModuleClassFinder.getInstance().serviceClass).apply {
                this.action = "NOTIFICATION_DISMISSED_BRIA_API"
                this.putExtra(NOTIFICATION_API_ACCESS_APPLICATION_EXTRA, userAgent)
                this.putExtra(NOTIFICATION_API_ACCESS_ID_EXTRA, id)
            }.let {
                this.setDeleteIntent(
                    PendingIntent.getService(
                        application, id + 1, it,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                    )
                )
            }

            // Request codes are offset from id so the three PendingIntents stay separate; with id
            // 40, the delete, accept and decline intents use 41, 42 and 43.
            Intent(application, ModuleClassFinder.getInstance().serviceClass).apply {
                this.action = "NOTIFICATION_ACCEPT_API_ACCESS"
                this.putExtra(NOTIFICATION_API_ACCESS_APPLICATION_EXTRA, userAgent)
                this.putExtra(NOTIFICATION_API_ACCESS_ID_EXTRA, id)
            }.also {
                this.addAction(
                    R.drawable.ic_accept_file,
                    application.getString(R.string.tAccept),
                    PendingIntent.getService(
                        application, id + 2, it,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                    )
                )
            }

            Intent(application, ModuleClassFinder.getInstance().serviceClass).apply {
                this.action = "NOTIFICATION_DECLINE_API_ACCESS"
                this.putExtra(NOTIFICATION_API_ACCESS_APPLICATION_EXTRA, userAgent)
                this.putExtra(NOTIFICATION_API_ACCESS_ID_EXTRA, id)
            }.also {
                this.addAction(
                    R.drawable.ic_transfer_declined,
                    application.getString(R.string.tDecline),
                    PendingIntent.getService(
                        application, id + 3, it,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                    )
                )
            }

            Log.d(TAG, "Showing notification.")
        }
        // A notification already posted under this id is replaced by this one.
        notificationManager.notify(id, notification.build())
    }

    /**
     * Entry point for the Intents built in showNotification. A null Intent, or one without an
     * action, is ignored silently.
     */
    fun handleAction(intent: Intent?) {
        if(intent == null || intent.action == null) {
            return
        }

        // Intents without the user agent extra are logged as bugs and ignored, which leaves the
        // notification on screen.
        val agent = intent.extras?.getString(NOTIFICATION_API_ACCESS_APPLICATION_EXTRA)
        if(agent == null) {
            Log.bug(TAG, "Missing agent value")
            return
        }

        val id = intent.extras?.getInt(NOTIFICATION_API_ACCESS_ID_EXTRA)
        if(id == null) {
            Log.bug(TAG, "Missing id value")
            return
        }

        // Swipe-away and Decline both report onDeclined. Any other action string calls no listener
        // method but still falls through to the cancel below.
        when(intent.action) {
            "NOTIFICATION_ACCEPT_API_ACCESS" -> {
                listener.onAllowed(agent)
            }
            "NOTIFICATION_DISMISSED_BRIA_API", "NOTIFICATION_DECLINE_API_ACCESS" -> {
                listener.onDeclined(agent)
            }
        }
        notificationManager.cancel(id)
    }

    companion object {
        const val NOTIFICATION_API_ACCESS_APPLICATION_EXTRA = "NOTIFICATION_API_ACCESS_APPLICATION_EXTRA"
        const val NOTIFICATION_API_ACCESS_ID_EXTRA = "NOTIFICATION_API_ACCESS_ID_EXTRA"
        private const val TAG = "NotificationBriaApi"
    }
}
