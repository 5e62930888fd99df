// Stand-in for the provisioning server's user-setting service, which can't be had here: a small HTTP server
// on this machine (127.0.0.1, a free port) for one user. Each posted provisioning request (XML, checked
// against the user's credentials) sets one setting by its path, or, for settingName "all" with
// settingValue "reset", clears them all.
package com.lanvino.stubs.provisioning

import com.sun.net.httpserver.HttpServer
import org.w3c.dom.Element
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory

class UserSettingServer(private val user: String, private val password: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The value for the StrettoUserSettingUrl setting. */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}/usersetting"

    /** Each accepted post as "path=value" (a reset as "all=reset"), in order. */
    val posts = CopyOnWriteArrayList<String>()

    /** The user's settings, by path. */
    val settings = ConcurrentHashMap<String, String>()

    init {
        server.createContext("/usersetting") { exchange ->
            val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.requestBody).documentElement
            val login = root.getElementsByTagName("login").item(0) as Element
            val setting = root.getElementsByTagName("setting").item(0) as Element
            val status = if (login.getAttribute("username") != user || login.getAttribute("password") != password) 401 else 200
            if (status == 200) {
                val value = setting.getAttribute("settingValue")
                if (setting.getAttribute("settingName") == "all" && value == "reset") {
                    settings.clear()
                    posts.add("all=reset")
                } else {
                    settings[setting.getAttribute("settingPath")] = value
                    posts.add(setting.getAttribute("settingPath") + "=" + value)
                }
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
