/*
 * Sends one registration request per registerDevice call. It reads the server URL setting, builds
 * the JSON body on the calling thread, and runs post() on the IO scheduler. Any error thrown
 * there, whether from a malformed URL, a network failure or a rejected status, reaches the
 * subscriber's error log.
 */
package com.lanvino.common.controller.onboarding

import android.content.Context
import android.provider.Settings.Secure
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Registers this device with the onboarding server that the settings name (OnboardingServerUrl):
 * a POST of the device's id and the app's name as JSON. Without a server set, nothing is sent.
 */
class OnboardingModule(private val context: Context, private val settings: Settings) {
    fun registerDevice() {
        val serverUrl = settings.getStr(ESetting.OnboardingServerUrl)
        if (serverUrl.isEmpty()) {
            Log.w(TAG, "registerDevice: no onboarding server is set")
            return
        }
        // A missing Android id is sent as an empty string.
        val body = JSONObject()
            .put("deviceId", Secure.getString(context.contentResolver, Secure.ANDROID_ID) ?: "")
            .put("application", Utils.Build.getApplicationName(context))
            .toString()
        // The Disposable is not kept, so the request can't be cancelled, and the caller learns the
        // result only through the log.
        Completable.fromAction { post(serverUrl, body) }
            .subscribeOn(Schedulers.io())
            .subscribe({ Log.i(TAG, "registerDevice: registered") }) { Log.e(TAG, "registerDevice: failed", it) }
    }

    private fun post(serverUrl: String, body: String) {
        val connection = URL(serverUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            // Reading responseCode waits for the reply; a code outside 200 to 299, such as 404,
            // throws and is logged as a failure.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("onboarding server answered " + connection.responseCode)
            }
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect()
        }
    }

    companion object {
        private const val TAG = "OnboardingModule"
    }
}
