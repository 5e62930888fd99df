// Stand-in for the push notification service's HTTP API, which can't be had here: a small HTTP server on
// this machine (127.0.0.1, a free port) for one user. It keeps the notifications queued for the user;
// SUBSCRIBE (JSON, checked against the user's password) records the device's push token and answers
// with the notifications queued since the device was last sent them; UNSUBSCRIBE forgets the device.
package com.lanvino.stubs.sns

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class SnsServer(private val user: String, private val password: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val queued = CopyOnWriteArrayList<JsonObject>()
    private val sentCount = ConcurrentHashMap<String, Int>()

    /** The value for the SnsPostUrl setting. */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}/sns"

    /** Each request's "cmd", in order. */
    val commands = CopyOnWriteArrayList<String>()

    /** The push token of each subscribed device, by device id. */
    val subscribed = ConcurrentHashMap<String, String>()

    fun queue(eventType: String, eventDate: Long, eventData: String) {
        queued.add(JsonObject().apply {
            addProperty("eventType", eventType)
            addProperty("eventDate", eventDate)
            addProperty("eventData", eventData)
        })
    }

    init {
        server.createContext("/sns") { exchange ->
            val request = JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
            val command = request["cmd"].asString
            commands.add(command)
            val device = request["deviceUUID"].asString
            val response = JsonObject()
            if (request["userName"].asString != user || request["password"].asString != password) {
                response.addProperty("errorCode", "AUTHENTICATION_FAILED")
            } else if (command == "SUBSCRIBE") {
                subscribed[device] = request["pushToken"].asString
                val sent = sentCount[device] ?: 0
                sentCount[device] = queued.size
                response.addProperty("errorCode", "OK")
                response.add("notifications", JsonArray().apply { queued.drop(sent).forEach { add(it) } })
            } else {
                subscribed.remove(device)
                response.addProperty("errorCode", "OK")
            }
            val body = response.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
