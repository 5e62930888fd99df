/*
 * Sends push-to-talk setting changes, and a reset-all request, as provisioning XML over HTTP POST
 * to a configured user-setting URL. The public save methods map an ESetting to a path under
 * pttPath and build an attribute map. The map-taking postToStretto combines it with the stored
 * provisioning username, password and SPID into XML, then hands the send to the executor. The
 * string-taking overload performs the POST and only logs the outcome. featureActive and
 * featureActiveStateFlow report whether that URL is set.
 */
package com.lanvino.common.strettosettings

import android.app.Application
import com.lanvino.common.controller.provisioning.core.ProvisioningUtils
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.Log
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.common.util.rx.StringSettingStateFlow
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Provides the functionality to send new settings to Stretto.
 */
class StrettoSettings(private val application: Application, scope: CoroutineScope, private val singleThreadExecutor: Executor, private val settings: Settings) {
    /**
     * Milliseconds, so 60 seconds, applied to both the connect timeout and the read timeout.
     */
    val REQUEST_TIME_OUT = 60000
    val NEW_LINE = "\n"
    /**
     * Mirrors the StrettoUserSettingUrl setting as a flow and exists only to back
     * featureActiveStateFlow.
     */
    private val strettoUserSettingUrlStateFlow: StringSettingStateFlow = StringSettingStateFlow(scope, settings, ESetting.StrettoUserSettingUrl)

    /**
     * Whether this functionality should be active, depending on whether an URL was configured.
     */
    val featureActive: Boolean
        get() {
            // Read directly from settings on each access, so a null or empty URL gives false.
            val strettoUserSettingUrl = settings.getStr(ESetting.StrettoUserSettingUrl)
            return !strettoUserSettingUrl.isNullOrEmpty()
        }
    val featureActiveStateFlow: Flow<Boolean>
        get() {
            return strettoUserSettingUrlStateFlow.stateFlow.map { strettoUserSettingUrl -> !strettoUserSettingUrl.isNullOrEmpty() }
        }

    fun saveSettingToStretto(setting: ESetting, value: List<String>) {
        // For example, ["a","b"] becomes "a,b", and an empty list sends an empty value.
        val valueString = value.joinToString(",")
        // Only these two settings have a path; any other setting is logged as a bug and nothing is
        // sent.
        val settingPath = when(setting) {
            ESetting.PttPinnedChannels -> "$pttPath/ptt_pinned_channels"
            ESetting.PttDisabledChannelsInCustomSettings -> "$pttPath/ptt_disabled_channels"
            else -> null
        }

        if (settingPath != null) {
            val attributes = buildMap {
                put("settingPath", settingPath)
                put("settingValue", valueString)
            }
            postToStretto(attributes)
        } else {
            Log.bug("StrettoSettings", "Don't know how to save $setting")
        }
    }

    fun saveSettingToStretto(setting: ESetting, value: String) {
        // PttLocalDefaultChannel is the only setting handled here.
        val attributes = when(setting) {
            ESetting.PttLocalDefaultChannel -> buildMap<String, String> {
                put("settingPath", "$pttPath/ptt_default_channel")
                put("settingValue", value)
            }

            else -> null
        }

        if (attributes != null) {
            postToStretto(attributes)
        } else {
            Log.bug("StrettoSettings", "Don't know how to save $setting")
        }
    }

    fun restoreDefaults() {
        // Uses settingName with "all" instead of a settingPath, so the request targets every
        // setting rather than one.
        val attributes = buildMap<String, String> {
            put("settingName", "all")
            put("settingValue", "reset")
        }
        postToStretto(attributes)
    }

    private fun postToStretto(additionalAttributes: Map<String, String>) {
        val username = settings.getStr(ESetting.ProvisioningUsername)
        val password = settings.getStr(ESetting.ProvisioningPassword)
        val spid = settings.getStr(ESetting.ProvisioningSPID)

        // The XML is built on the caller's thread, while the HTTP work is queued on the executor.
        val xml = ProvisioningUtils.generateProvRequestXml(application, username, password, spid, "setting", additionalAttributes)
        singleThreadExecutor.execute { postToStretto(xml) }
    }

    private fun postToStretto(xmlString: String) {
        // The URL is re-read when the queued task runs, so it may have been cleared after the
        // request was built; in that case the request is dropped.
        val userSettingUrl = settings.getStr(ESetting.StrettoUserSettingUrl).orEmpty()

        if (userSettingUrl.isEmpty()) {
            Log.bug("StrettoSettings", "User setting URL not available.")
            return
        }

        // The request XML carries the provisioning credentials, so only the target is logged
        Log.d("StrettoSettings", "Posting request to $userSettingUrl")

        try {
            val url = URL(userSettingUrl)
            val connection = Factories.getHttpClientFactory().newHttpConnection(url)
            connection.requestMethod = "POST"
            connection.connectTimeout = REQUEST_TIME_OUT
            connection.readTimeout = REQUEST_TIME_OUT
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "text/xml")
            // Fixed-length mode needs the byte count rather than the character count, since the
            // XML can contain multi-byte characters.
            val length = xmlString.toByteArray().size
            connection.setFixedLengthStreamingMode(length)
            // use closes the stream even if the write throws.
            BufferedOutputStream(connection.outputStream).use { out ->
                out.write(xmlString.toByteArray())
                out.flush()
            }
            val responseCode = connection.responseCode
            // Only 200 counts as success; any other code reads the body from errorStream instead.
            val success = responseCode == HttpURLConnection.HTTP_OK
            // The replace runs on the whole log message, so every comma, including those in the
            // body, becomes a line break.
            Log.i("StrettoSettings", "Response successful: $success, code: $responseCode, body: ${
                if (success) "[" + HttpBasicUtility.readFromInputStream(connection.inputStream) + "]"
                else "[" + HttpBasicUtility.readFromInputStream(connection.errorStream) + "]"
            }".replace(",", NEW_LINE))
        } catch (e: Exception) {
            // Every failure, such as a malformed URL, I/O error or timeout, is only logged, and
            // the caller is never told.
            Log.i("StrettoSettings", "Exception:" + e.message)
        }
    }

    private val pttPath: String
        get() = "branding/settings_data/push_to_talk"

    companion object {
        const val URL_KEY_IN_CORE_DATA: String = "userSettingUrl"
    }
}
