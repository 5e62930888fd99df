// Stand-in for the collaboration conference server, which can't be had here: a small HTTP server on
// this machine that keeps one conference for each owner, with its bridge (the SIP user that a call
// joins), its join link and its VCCS link.
package com.lanvino.stubs.collaboration

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class ConferenceServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The conferences: owner to the conference's JSON. */
    val conferences = ConcurrentHashMap<String, JSONObject>()

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/conferences") { exchange ->
            val id = exchange.requestURI.path.removePrefix("/conferences").removePrefix("/")
            val owner = exchange.requestURI.query?.removePrefix("owner=")?.let { URLDecoder.decode(it, "UTF-8") }
            when {
                exchange.requestMethod == "POST" -> {
                    val requester = JSONObject(exchange.requestBody.readBytes().decodeToString()).getString("owner")
                    answer(exchange, 200, conferences.computeIfAbsent(requester) { create(it) })
                }
                id.isNotEmpty() -> answer(exchange, conferences.values.firstOrNull { it.getString("id") == id })
                else -> answer(exchange, conferences[owner])
            }
        }
        server.start()
    }

    private fun create(owner: String): JSONObject {
        val id = (conferences.size + 1).toString()
        return JSONObject().put("id", id).put("owner", owner).put("bridge", "conf-$id")
            .put("joinUrl", "$url/conferences/$id").put("vccsUrl", "$url/vccs/$id")
    }

    private fun answer(exchange: HttpExchange, conference: JSONObject?) =
        answer(exchange, if (conference == null) 404 else 200, conference ?: JSONObject().put("error", "no such conference"))

    private fun answer(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        server.stop(0)
    }
}
