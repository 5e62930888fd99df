package com.lanvino.common.controller.calllog.remote

import com.google.gson.Gson
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.http.HttpBasicUtility
import java.io.IOException
import java.net.URL
import java.net.URLEncoder

/** The client of the remote sync server, which keeps a copy of each owner's call log. */
class CallLogRemoteStorage(private val settings: ISettingsReader<ESetting>) {
    /** Sends the owner's new entries to the server. */
    fun put(owner: String, entities: List<CallLogEntity>) {
        request("POST", owner, Gson().toJson(entities))
    }

    /** The entries that the server keeps for the owner. */
    fun getAll(owner: String): List<CallLogEntity> =
        Gson().fromJson(request("GET", owner, null), Array<CallLogEntity>::class.java).asList()

    private fun request(method: String, owner: String, body: String?): String {
        val url = URL(settings.getStr(ESetting.RemoteSyncServerUrl) + "/calllog?owner=" + URLEncoder.encode(owner, "UTF-8"))
        val connection = Factories.getHttpClientFactory().newHttpConnection(url)
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        if (connection.responseCode != 200) throw IOException("$method $url: ${connection.responseCode}")
        return HttpBasicUtility.readFromInputStream(connection.inputStream)
    }
}
