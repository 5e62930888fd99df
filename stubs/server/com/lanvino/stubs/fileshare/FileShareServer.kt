// Stand-in for the file share (upload) server, which can't be had here: a small HTTP server on this
// machine (127.0.0.1, a free port) that stores each file POSTed to /upload?name=... and answers with
// the address under /files/ that serves it back.
package com.lanvino.stubs.fileshare

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

class FileShareServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The stored files by their path under /files/. */
    val files = ConcurrentHashMap<String, ByteArray>()

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    /** Holds each upload and download until it opens, as a slow network would. */
    @Volatile var gate = CountDownLatch(0)

    init {
        server.createContext("/upload") { exchange ->
            gate.await()
            val name = URLDecoder.decode(exchange.requestURI.rawQuery.orEmpty().substringAfter("name="), "UTF-8")
            val path = "${files.size + 1}/$name"
            files[path] = exchange.requestBody.readBytes()
            val answer = "$url/files/$path".toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.createContext("/files/") { exchange ->
            gate.await()
            val body = files[URLDecoder.decode(exchange.requestURI.rawPath.removePrefix("/files/"), "UTF-8")]
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { b -> exchange.responseBody.use { it.write(b) } }
            exchange.close()
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
