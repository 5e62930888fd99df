/*
 * Responds to an emergency button press by calling an emergency number, setting the user's own
 * presence to an emergency note and posting to a configured URL. One settings flag gates all three
 * actions. The call and presence steps run inside catch_ blocks. The HTTP request runs as
 * scheduled background work and only logs its outcome.
 */
package com.lanvino.common.emergency

import android.content.Context
import com.lanvino.common.R
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.kotlin.catch_
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.http.HttpBasicUtility
import java.net.HttpURLConnection
import java.net.URL

private const val TAG = "HandleEmergencyButton"

/**
 * Milliseconds, used for both the connect timeout and the read timeout.
 */
val REQUEST_TIME_OUT = 60000

fun handleEmergencyButton(
    context: Context,
    getString: (Int) -> String,
    settings: ISettingsReader<ESetting>,
    ownPresenceManager: OwnPresenceManager,
    phoneController: PhoneController
) {
    // When this setting is off, none of the three actions run.
    if (!settings.getBool(ESetting.EmergencyButtonEnabled)) {
        Log.d(TAG, "Emergency button not enabled.")
        return
    }
    // The call is placed first. The URL request is only scheduled, so a slow server never delays
    // the call or the presence update.
    callEmergencyNumber(settings, phoneController)
    setEmergencyPresenceStatus(getString, ownPresenceManager)
    invokeEmergencyUrl(context, settings)
}

private fun callEmergencyNumber(
    settings: ISettingsReader<ESetting>, phoneController: PhoneController
) = catch_ {


    // If EmergencyButtonNumber is null or empty, the first entry of EmergencyNumbers is used
    // instead. If that list is null or empty, or its first entry is empty, no call is made.
    var numberToCall = settings.getStr(ESetting.EmergencyButtonNumber)
    if (numberToCall.isNullOrEmpty()) {
        Log.d(TAG, "EmergencyButtonNumber is empty. Trying EmergencyNumbers.")
        numberToCall = settings.getList(ESetting.EmergencyNumbers, String::class.java)
            ?.firstOrNull()
        if (numberToCall.isNullOrEmpty()) {
            Log.w(TAG, "No EmergencyNumbers.")
            return@catch_
        }
    }
    Log.i(TAG, "Calling " + numberToCall)
    phoneController.call(numberToCall, null, "", "ptt")
}

private fun setEmergencyPresenceStatus(
    getString: (Int) -> String,
    ownPresenceManager: OwnPresenceManager
) = catch_ {
    val presenceNoteEmergency =
        OwnPresence(EPresenceStatus.OnThePhone, getString(R.string.tEmergencyButtonEmergencyStatus))
    ownPresenceManager.updateAndSavePresence(presenceNoteEmergency)
}

private fun invokeEmergencyUrl(context: Context, settings: ISettingsReader<ESetting>) {
    // Work runs off the caller's thread. Every exception inside is caught and logged, never
    // rethrown.
    ThreadExecutors.scheduleWork {
        try {
            val url = settings.getStr(ESetting.EmergencyButtonUrl)
            if (url.isNullOrEmpty()) {
                Log.d(TAG, "EmergencyButtonUrl is empty.")
                return@scheduleWork
            }
            // The setting passes through LocalString.getBrandedString first. A malformed result
            // makes URL throw, which is caught below.
            val localizedUrl = LocalString.getBrandedString(context, url)
            val requestUrl = URL(localizedUrl)
            Log.i(TAG, "Posting to " + requestUrl)
            val connection = Factories.getHttpClientFactory().newHttpConnection(requestUrl)
            connection.setRequestMethod("POST")
            connection.setConnectTimeout(REQUEST_TIME_OUT)
            connection.setReadTimeout(REQUEST_TIME_OUT)
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8")
            // No body is written, so getResponseCode sends a POST with an empty body.
            val responseCode = connection.getResponseCode()
            // Only code 200 counts as success. A 201, for example, is reported as unsuccessful and
            // its body is read from errorStream.
            val success = responseCode == HttpURLConnection.HTTP_OK
            val responseBody =
                HttpBasicUtility.readFromInputStream(if (success) connection.inputStream else connection.errorStream)
            Log.i(
                TAG,
                "Response successful: " + success + ", code: " + responseCode + ", body: " + responseBody
            )
        } catch (e: Exception) {
            Log.i(TAG, "Exception:" + e.message)
        }
    }
}
