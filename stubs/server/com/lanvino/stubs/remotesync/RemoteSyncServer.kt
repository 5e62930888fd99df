// Stand-in for the remote sync server that keeps a copy of each owner's call log, which can't be had
// here: a small HTTP server on this machine (127.0.0.1, a free port) that stores the entries it is
// sent and returns them.
package com.lanvino.stubs.remotesync

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class RemoteSyncServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The entries of each owner, in the order received. */
    val callLogs = ConcurrentHashMap<String, MutableList<JsonObject>>()

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/calllog") { exchange ->
            val owner = URLDecoder.decode(exchange.requestURI.rawQuery.orEmpty().removePrefix("owner="), "UTF-8")
            val entries = callLogs.getOrPut(owner) { CopyOnWriteArrayList() }
            val body = when (exchange.requestMethod) {
                "POST" -> {
                    val sent = JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonArray
                    entries.addAll(sent.map { it.asJsonObject })
                    "[]"
                }
                "GET" -> JsonArray().apply { entries.forEach { add(it) } }.toString()
                else -> null
            }
            if (body == null) {
                exchange.sendResponseHeaders(405, -1)
            } else {
                val bytes = body.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
            exchange.close()
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
