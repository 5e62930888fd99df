// Stand-in for the emergency service that the emergency button notifies, which can't be had here: a
// small HTTP server on this machine that records each POST it gets.
package com.lanvino.stubs.emergency

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class EmergencyServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The content type of each POST received, in order. */
    val posts = CopyOnWriteArrayList<String>()

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/emergency"

    init {
        server.createContext("/emergency") { exchange ->
            val status = if (exchange.requestMethod == "POST") 200 else 405
            if (status == 200) posts.add(exchange.requestHeaders.getFirst("Content-Type") ?: "")
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
