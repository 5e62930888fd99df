// Stand-in for the remote debug console, a server that commands the apps connected to it and can't
// be had here: a TCP server on this machine (127.0.0.1, a free port) that takes an app's greeting
// ("HELLO <app name>") and answers "OK <text>", or "UNAUTHORIZED <text>" while it refuses apps; it
// keeps each accepted connection open until the app or closeConnections() ends it.
package com.lanvino.stubs.remotedebug

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class RemoteDebugConsole : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val connections = CopyOnWriteArrayList<Pair<String, Socket>>()

    /** While set, each app that connects is refused as unauthorised. */
    @Volatile
    var refuseApps = false

    /** The names of the apps that are connected now. */
    val connectedApps: List<String>
        get() = connections.map { it.first }

    val address: String
        get() = "127.0.0.1:${server.localPort}"

    init {
        thread(isDaemon = true, name = "RemoteDebugConsole") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: java.io.IOException) { break }
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    private fun serve(socket: Socket) {
        socket.use {
            val reader = socket.getInputStream().bufferedReader()
            val writer = socket.getOutputStream().bufferedWriter()
            val app = reader.readLine()?.removePrefix("HELLO ") ?: return
            if (refuseApps) {
                writer.write("UNAUTHORIZED $app is not authorised by this console\n")
                writer.flush()
                return
            }
            val connection = app to socket
            connections.add(connection)
            writer.write("OK Connected to the console at $address\n")
            writer.flush()
            try {
                while (reader.readLine() != null) Unit
            } catch (e: java.io.IOException) {
                // closed by closeConnections()
            }
            connections.remove(connection)
        }
    }

    /** Says goodbye to each connected app and closes its connection. */
    fun closeConnections() {
        connections.forEach { (_, socket) ->
            socket.getOutputStream().write("BYE The console closed the connection\n".toByteArray())
            socket.shutdownOutput()
        }
    }

    override fun close() {
        server.close()
        connections.forEach { it.second.close() }
    }
}
