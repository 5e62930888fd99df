/*
 * Keeps one shared HttpClientFactory for opening URL connections. The cast throws
 * ClassCastException when a URL's connection is not a CpcHttpConnection.
 */
package com.lanvino.common.mdm

import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.net.URL

/** Makes the app's clients. */
object Factories {
    class HttpClientFactory {
        fun newHttpConnection(url: URL): CpcHttpConnection = url.openConnection() as CpcHttpConnection
    }

    private val httpClientFactory = HttpClientFactory()

    @JvmStatic
    fun getHttpClientFactory(): HttpClientFactory = httpClientFactory
}
