package com.lanvino.common.controller.collaboration

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Conferences on the collaboration server that the settings name (CollaborationServerUrl). The
 * server keeps one conference for each owner: its bridge address, which a call joins, its join link
 * and its VCCS link.
 */
class CollaborationController(private val settings: Settings, private val accounts: IAccounts, private val phoneCtrl: PhoneController) {
    inner class Rx {
        /** The links of the user's conference, created when there is none: (VCCS link, join link). */
        fun getInviteUrl(): Single<Pair<String, String>> = request("POST", conferencesUrl())
            .map { Pair(it.getString("vccsUrl"), it.getString("joinUrl")) }
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun rx() = Rx()

    /** Joins the conference of [url], or the user's own conference when [url] is null. */
    fun tryToJoinCollabConference(url: String?, origin: String) {
        callBridge(request("GET", url ?: (conferencesUrl() + "?owner=" + URLEncoder.encode(owner(), "UTF-8"))), origin)
    }

    /** Starts the user's conference as its host. */
    fun startCollaboration(url: String?, origin: String) {
        callBridge(request("POST", url ?: conferencesUrl()), origin)
    }

    fun hasConferenceCall(): Boolean = phoneCtrl.callList.any { it.isConference }

    /** Collaboration needs a conference server. */
    fun isCollabAvailable(): Boolean = settings.getStr(ESetting.CollaborationServerUrl).isNotEmpty()

    val isConferenceLive: Boolean
        get() = hasConferenceCall()

    private fun callBridge(conference: Single<JSONObject>, origin: String) {
        conference.observeOn(AndroidSchedulers.mainThread()).subscribe({
            if (phoneCtrl.call(it.getString("bridge"), null, "", origin)) {
                val call = phoneCtrl.callList.last().apply { isConference = true }
                ParticipantManager.joined(call, it.optString("owner"), owner())
            }
        }, { Log.e(TAG, "conference failed", it) })
    }

    private fun owner(): String = accounts.getPrimaryAccount()?.identifier ?: ""

    private fun conferencesUrl() = settings.getStr(ESetting.CollaborationServerUrl) + "/conferences"

    private fun request(method: String, url: String): Single<JSONObject> = Single.fromCallable {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            if (method == "POST") {
                connection.doOutput = true
                connection.outputStream.use { it.write(JSONObject().put("owner", owner()).toString().toByteArray()) }
            }
            if (connection.responseCode !in 200..299) throw IllegalStateException("collaboration server answered " + connection.responseCode)
            JSONObject(connection.inputStream.bufferedReader().readText())
        } finally {
            connection.disconnect()
        }
    }.subscribeOn(Schedulers.io())

    companion object {
        private const val TAG = "CollaborationController"
    }
}
