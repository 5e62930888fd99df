/*
 * Keeps the device subscribed to the notification service over HTTP while the user is logged in,
 * and replays the events each subscribe response carries. A subscribe attempt starts at
 * construction, on every provisioning change that leaves the user logged in, and on every incoming
 * push message. Each attempt checks settings, login state, username, push token and URL, builds
 * the JSON body on the calling thread, then posts it on the executor. Notifications parsed from
 * the reply go to the command handler in event-date order, and only those newer than the last one
 * handled. Before logout, an unsubscribe request is posted the same way.
 */
package com.lanvino.common.sns

import android.app.Application
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.provisioning.core.Provisioning.IBeforeLogoutObserver
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.ESnsType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.Log
import com.lanvino.common.util.http.HttpBasicUtility
import com.google.gson.JsonObject
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Subscribes to the SNS HTTP API for push and processes the persisted
 * notifications returned in the subscribe response.
 */
class SnsHttpApi(
    private val application: Application,
    private val provisioning: Provisioning,
    private val settings: Settings,
    private val executor: Executor,
    private val snsCommandHandler: SnsCommandHandler
) {

    /**
     * Event date of the newest notification passed to the handler. It starts at 0, so the first
     * response delivers every notification with a positive date. The shown code never resets it.
     */
    private var lastProcessedHttpNotification = 0L

    /**
     * Timeout in milliseconds (60 000) used for both connect and read on each request.
     */
    val REQUEST_TIME_OUT = 60 * 1000
    val NEW_LINE = "\n"

    /**
     * Subscribes whenever a state change leaves the user logged in. Provisioning errors are
     * ignored here.
     */
    private val provisioningObserver = object : IProvisioningObserver {
        override fun onProvisioningStateChanged() {
            if (provisioning.getLoginState() == EProvisioningState.LoggedIn) {
                subscribeForPushAndHandleResponse()
            }
        }

        override fun onProvisioningError(error: ProvisioningError) {
        }
    }

    /**
     * Unsubscribes only under the same three-setting condition that gates subscribing, so no
     * unsubscribe is sent when push mode is off.
     */
    private val beforeLogoutObserver: IBeforeLogoutObserver = object : IBeforeLogoutObserver {
        override fun onBeforeLogout() {
            if (settings.getBool(ESetting.FeatureStrettoNotificationService) &&
                settings.getBool(ESetting.StrettoNotificationServiceEnabled) &&
                settings.getEnum(ESetting.SnsType, ESnsType::class.java) == ESnsType.Push) {
                unsubscribeFromPush()
            }
        }
    }

    /**
     * The observer is attached before the login check, and the immediate subscribe covers a login
     * that happened before construction. The before-logout observer is attached weakly, so the
     * beforeLogoutObserver field is what keeps it reachable.
     */
    init {
        provisioning.attachObserver(provisioningObserver)
        if (provisioning.getLoginState() == EProvisioningState.LoggedIn) {
            subscribeForPushAndHandleResponse()
        }
        provisioning.getBeforeLogoutObservable().attachWeakObserver(beforeLogoutObserver)
    }

    /**
     * Username, group and password are force-unwrapped, so a null in any of them throws on the
     * calling thread before the URL check. The request runs on the executor, so the logout path
     * returns without waiting for the server's answer.
     */
    private fun unsubscribeFromPush() {
        val snsPostUrl = settings.getStr(ESetting.SnsPostUrl)
        val username = settings.getStr(ESetting.ProvisioningUsername)!!
        val group = settings.getStr(ESetting.SnsGroup)!!
        val groupName = SnsShared.calcStrettoNotificationServiceGroupName(group, username)
        val password = settings.getStr(ESetting.ProvisioningPassword)!!
        if (snsPostUrl.isNullOrEmpty()) {
            Log.w(TAG, "URL is empty.")
            return
        }
        val deviceUuid = SnsShared.getDeviceUuid(application)
        val unsubscribeBodyJson = createUnsubscribeJson(groupName, username, password, deviceUuid)
        executor.execute {
            try {
                val requestString = unsubscribeBodyJson.toString()
                val url = URL(snsPostUrl)
                Log.d(TAG, "Posting unsubscribe request to $url.")
                Log.inDebug(TAG, "Request $requestString")
                val connection = Factories.getHttpClientFactory().newHttpConnection(url)
                connection.requestMethod = "POST"
                connection.connectTimeout = REQUEST_TIME_OUT
                connection.readTimeout = REQUEST_TIME_OUT
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val requestData = requestString.toByteArray(Charsets.UTF_8)
                // The fixed length is the UTF-8 byte count, not the string length. For example,
                // "ü" is 1 char but 2 bytes, so a mismatch would break the fixed-length stream.
                connection.setFixedLengthStreamingMode(requestData.size)
                val out = BufferedOutputStream(connection.outputStream)
                out.write(requestString.toByteArray(Charsets.UTF_8))
                out.flush()
                out.close()
                // Reading responseCode sends the request and blocks for the status. For statuses
                // other than 200 the body is read from errorStream, because HttpURLConnection's
                // inputStream throws for error statuses.
                val responseCode = connection.responseCode
                val successful = HttpURLConnection.HTTP_OK == responseCode
                val body = if (successful) {
                    HttpBasicUtility.readFromInputStream(connection.inputStream)
                } else {
                    HttpBasicUtility.readFromInputStream(connection.errorStream)
                }
                // Every comma, including those inside the body, becomes a newline. For example,
                // "code: 200, body: ..." logs as separate lines.
                Log.i(
                    TAG,
                    "Response successful: $successful, code: $responseCode, body: $body".replace(
                        ",",
                        NEW_LINE
                    )
                )
            } catch (e: Exception) {
                // Any failure, such as a malformed URL, a timeout or an I/O error, is only logged.
                // There is no retry and no result is reported back.
                Log.i(TAG, "Exception:${e.message}")
            }
        }
    }

    fun ensureStarted() {
    }

    /**
     * Handles an incoming push message by re-subscribing and processing the returned notifications.
     */
    fun handlePushMessage(message: Map<String, String>) {
        Log.d(TAG, "Incoming push message: $message")
        // The message content is used only for logging. The pending notifications come from the
        // subscribe response itself.
        subscribeForPushAndHandleResponse()
    }

    /**
     * Posts a subscribe request and handles its response.
     */
    private fun subscribeForPushAndHandleResponse() {
        // The cheap settings checks run first. Each failed precondition logs and returns without
        // scheduling any work.
        if (!(settings.getBool(ESetting.FeatureStrettoNotificationService) &&
            settings.getBool(ESetting.StrettoNotificationServiceEnabled) &&
            settings.getEnum(ESetting.SnsType, ESnsType::class.java) == ESnsType.Push)) {
            Log.d(TAG, "SNS push not used.")
            return
        }
        if (provisioning.getLoginState() != EProvisioningState.LoggedIn) {
            Log.d(TAG, "Not logged in.")
            return
        }
        val username = settings.getStr(ESetting.ProvisioningUsername)
        if (username.isNullOrEmpty()) {
            Log.w(TAG, "Username is empty.")
            return
        }
        // Group is force-unwrapped. An empty group falls back to a value derived from the username
        // in calcStrettoNotificationServiceGroupName.
        val group = settings.getStr(ESetting.SnsGroup)!!
        val groupName = SnsShared.calcStrettoNotificationServiceGroupName(group, username)
        val deviceUuid = SnsShared.getDeviceUuid(application)
        val licenseKey = SnsShared.getLicenseKey(settings)
        // The token stored under GcmRegistrationId is the one sent with pushType "fcm".
        val pushToken = settings.getStr(ESetting.GcmRegistrationId)
        if (pushToken.isNullOrEmpty()) {
            Log.w(TAG, "No push token.")
            return
        }
        val snsPostUrl = settings.getStr(ESetting.SnsPostUrl)
        if (snsPostUrl.isNullOrEmpty()) {
            Log.w(TAG, "URL is empty.")
            return
        }
        val password = settings.getStr(ESetting.ProvisioningPassword)!!
        // The body is built here, on the calling thread, so it reflects the settings at trigger
        // time, not when the executor runs.
        val subscribeBodyJson = createSubscribeJson(
            groupName,
            username,
            password,
            deviceUuid,
            licenseKey,
            SnsShared.getLocale(application),
            SnsShared.getApplicationId(application),
            pushToken
        )

        executor.execute {
            try {
                val requestString = subscribeBodyJson.toString()
                val url = URL(snsPostUrl)
                Log.d(TAG, "Posting subscribe request $url.")
                Log.inDebug(TAG, "Request $requestString")
                val connection = Factories.getHttpClientFactory().newHttpConnection(url)
                connection.requestMethod = "POST"
                connection.connectTimeout = REQUEST_TIME_OUT
                connection.readTimeout = REQUEST_TIME_OUT
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val requestData = requestString.toByteArray(Charsets.UTF_8)
                connection.setFixedLengthStreamingMode(requestData.size)
                val out = BufferedOutputStream(connection.outputStream)
                out.write(requestString.toByteArray(Charsets.UTF_8))
                out.flush()
                out.close()
                val responseCode = connection.responseCode
                val successful = HttpURLConnection.HTTP_OK == responseCode
                val body = if (successful) {
                    HttpBasicUtility.readFromInputStream(connection.inputStream)
                } else {
                    HttpBasicUtility.readFromInputStream(connection.errorStream)
                }
                // Handling also runs for non-200 replies. Parsing yields nothing unless the body's
                // errorCode is "OK", so an error body delivers no notifications. If the handler
                // throws, the catch below also skips this log line.
                handleHttpSubscribeResponse(body)
                Log.i(
                    TAG,
                    "Response successful: $successful, code: $responseCode, body: $body".replace(
                        ",",
                        NEW_LINE
                    )
                )
            } catch (e: Exception) {
                Log.i(TAG, "Exception:${e.message}")
            }
        }
    }

    /**
     * Sorts ascending, then keeps dates strictly greater than the last handled one. For example,
     * with last=100 and dates 150, 90, 120, the handler gets 120 and then 150, and last becomes
     * 150. A date equal to last is dropped. Two entries in one response with the same new date
     * both pass, because filtering happens before any update.
     */
    private fun handleHttpSubscribeResponse(jsonString: String) {
        val notifications = parseNotificationsFromHttpSubscribeResponse(jsonString)
        Log.d(TAG, "Notifications: $notifications")
        val filteredNotifications =
            notifications.sortedBy { it.eventDate }.filter { it.eventDate > lastProcessedHttpNotification }
        Log.d(TAG, "Filtered notifications $filteredNotifications")
        filteredNotifications.forEach {
            // Updated before the handler call. If the handler throws, that notification still
            // counts as processed, and the rest of the batch is skipped by the caller's catch.
            lastProcessedHttpNotification = it.eventDate
            snsCommandHandler.handleNotification(it.eventTypeString, it.eventData, it.eventDate)
        }
    }

    companion object {

        private const val TAG = "SnsHttpApi"

        /**
         * Builds the subscribe body. The group argument receives the computed group name, pushType
         * is always "fcm" and pushSandbox is always false.
         */
        fun createSubscribeJson(
            group: String,
            username: String,
            password: String,
            deviceUuid: String,
            licenseKey: String,
            locale: String,
            applicationId: String,
            pushToken: String
        ): JsonObject {

            val json = JsonObject()
            json.addProperty("cmd", "SUBSCRIBE")
            json.addProperty("group", group)
            json.addProperty("userName", username)
            json.addProperty("password", password)
            json.addProperty("deviceUUID", deviceUuid)
            json.addProperty("licenseKey", licenseKey)
            json.addProperty("locale", locale)
            json.addProperty("applicationId", applicationId)
            json.addProperty("pushType", "fcm")
            json.addProperty("pushToken", pushToken)
            json.addProperty("pushSandbox", false)

            return json
        }

        /**
         * Parses the persisted notifications from the subscribe response; returns an
         * empty collection unless the errorCode is OK.
         */
        fun parseNotificationsFromHttpSubscribeResponse(jsonString: String): Collection<HttpResponseNotification> {
            // A missing field or wrong type anywhere throws a JSONException. The whole response
            // then yields an empty list, even if earlier entries parsed.
            try {
                val response = JSONObject(jsonString)
                val errorCode = response.getString("errorCode")
                // Compared exactly with "OK". Any other code returns an empty list without
                // logging.
                if (errorCode == "OK") {
                    val notifications = response.getJSONArray("notifications")
                    val result = mutableListOf<HttpResponseNotification>()
                    (0 until notifications.length()).forEach {
                        val notification = notifications.getJSONObject(it)
                        result.add(
                            HttpResponseNotification(
                                notification.getString("eventType"),
                                notification.getLong("eventDate"),
                                notification.getString("eventData")
                            )
                        )
                    }
                    return result
                }
            } catch (e: Exception) {
                Log.fail(TAG, "Error parsing $jsonString", e)
            }
            return listOf()
        }

        /**
         * Checks if the notification payload has both the sns and content-available
         * flags set to true.
         */
        fun isContentAvailable(data: MutableMap<String, String>): Boolean {
            // Exact string comparison, so a missing key (null) or "TRUE" gives false.
            return data["sns"] == "true" && data["content-available"] == "true"
        }

        /**
         * Composes the payload for the unsubscribe request sent before logout.
         */
        fun createUnsubscribeJson(
            group: String,
            username: String,
            password: String,
            deviceUuid: String
        ): JsonObject {

            // Unlike subscribe, this body carries only group and credentials plus the device id,
            // with no push token or license key.
            val json = JsonObject()
            json.addProperty("cmd", "UNSUBSCRIBE")
            json.addProperty("group", group)
            json.addProperty("userName", username)
            json.addProperty("password", password)
            json.addProperty("deviceUUID", deviceUuid)

            return json
        }
    }

    /**
     * Data class for the notifications received by re-subscribing to the snsPostUrl.
     */
    data class HttpResponseNotification(
        val eventTypeString: String,
        val eventDate: Long,
        val eventData: String
    )
}
