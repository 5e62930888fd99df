package com.lanvino.common.util.http

import android.util.Base64
import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.io.InputStream

/** HTTP requests with basic authentication. */
object HttpBasicUtility {
    /** The Authorization header for basic authentication, or null without it. */
    @JvmStatic
    fun getBWHTTPAuthHeader(basicAuth: Boolean, user: String, password: String?): String? =
        if (basicAuth) "Basic " + Base64.encodeToString("$user:${password ?: ""}".toByteArray(), Base64.NO_WRAP) else null

    /** Prepares a request without a body; [authHeader] is sent when there is one. */
    @JvmStatic
    fun handleHttpAuthenticationBW(
        connection: CpcHttpConnection, authHeader: String?, user: String, password: String?, method: String, userAgent: String
    ): CpcHttpConnection {
        connection.requestMethod = method
        connection.setRequestProperty("User-Agent", userAgent)
        if (authHeader != null) connection.setRequestProperty("Authorization", authHeader)
        return connection
    }

    /** Prepares a request, with basic authentication when [basicAuth], and writes [body] when [doOutput]. */
    @JvmStatic
    fun handleHttpAuthentication(
        connection: CpcHttpConnection, user: String, password: String?, method: String, timeoutMs: Int,
        headers: Map<String, String>?, basicAuth: Boolean, doOutput: Boolean, body: String?
    ): CpcHttpConnection {
        connection.requestMethod = method
        if (timeoutMs > 0) connection.connectTimeout = timeoutMs
        headers?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        getBWHTTPAuthHeader(basicAuth, user, password)?.let { connection.setRequestProperty("Authorization", it) }
        if (doOutput && body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection
    }

    @JvmStatic
    fun readFromInputStream(stream: InputStream?): String = stream?.use { it.readBytes().decodeToString() } ?: ""
}
