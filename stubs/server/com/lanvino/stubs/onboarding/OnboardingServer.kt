// Stand-in for the onboarding server, which can't be had here: a small HTTP server on this machine
// that takes device registrations (POST of JSON with deviceId and application) and keeps them.
package com.lanvino.stubs.onboarding

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class OnboardingServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The registered devices: device id to the application that registered it. */
    val registrations = ConcurrentHashMap<String, String>()

    val registerUrl: String
        get() = "http://127.0.0.1:${server.address.port}/register"

    init {
        server.createContext("/register") { exchange ->
            val (status, answer) = if (exchange.requestMethod != "POST") {
                405 to JSONObject().put("error", "POST only")
            } else {
                val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
                val deviceId = request.optString("deviceId")
                if (deviceId.isEmpty()) {
                    400 to JSONObject().put("error", "deviceId is missing")
                } else {
                    val known = registrations.put(deviceId, request.optString("application")) != null
                    (if (known) 200 else 201) to JSONObject().put("deviceId", deviceId).put("registered", true)
                }
            }
            val bytes = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
