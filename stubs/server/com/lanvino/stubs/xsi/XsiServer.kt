// Stand-in for the BroadWorks XSI server, which can't be had here: a small HTTP server on this
// machine (127.0.0.1, a free port) for one user, checked by basic authentication. It keeps in
// memory the services it lists, each service's settings, the Anywhere locations, the call log and
// the enterprise directory, answers XSI GET, PUT, POST and DELETE on them, and records the calls
// asked for by click-to-dial.
package com.lanvino.stubs.xsi

import com.sun.net.httpserver.HttpServer
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource
import java.io.StringReader
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Answers XSI requests for one user from in-memory state. Each request is first recorded in
 * requests. It is then refused with 401 unless the path's first segment is the user and the
 * Authorization header matches the basic credentials. After that it is failed with 500 if it
 * starts with any prefix in failing. Otherwise answer routes it by method and path. Whatever is
 * put into services, locations, callLogs and directory through the public members is what later
 * requests read and change. PUT merges the sent root's child elements into the stored ones without
 * checking them against any schema.
 */
class XsiServer(val user: String, private val password: String) : AutoCloseable {
    class CallLog(val id: String, val type: String, val number: String, val name: String, val time: String)

    class DirectoryEntry(val userId: String, val firstName: String, val lastName: String, val number: String,
                         val extension: String = "", val mobile: String = "")

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The value for the XSI server setting. */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    /** Each request as "METHOD path?query", the path after the user's part. */
    val requests = CopyOnWriteArrayList<String>()

    /** A request that begins with one of these is answered with a server error. */
    val failing = CopyOnWriteArraySet<String>()

    /** The services listed, by name; a service's path is its name without spaces. */
    val services = CopyOnWriteArrayList(listOf("BroadWorks Anywhere", "Call Forwarding Always", "Call Forwarding Busy",
        "Call Forwarding No Answer", "Do Not Disturb", "Remote Office", "Simultaneous Ring Personal",
        "Enhanced Call Logs", "Basic Call Logs"))

    private val settings = Collections.synchronizedMap(HashMap<String, MutableMap<String, Element>>())

    /** The Anywhere locations by phone number, each one's settings by name. */
    val locations: MutableMap<String, MutableMap<String, Element>> = Collections.synchronizedMap(LinkedHashMap())
    val callLogs = CopyOnWriteArrayList<CallLog>()
    val directory = CopyOnWriteArrayList<DirectoryEntry>()

    /** The addresses that click-to-dial asked to call. */
    val calls = CopyOnWriteArrayList<String>()

    /** A setting of a service (named by its path), as text. */
    fun setting(service: String, name: String): String? = settings[service]?.get(name)?.textContent

    fun set(service: String, name: String, value: String) {
        settings.getOrPut(service) { LinkedHashMap() }[name] = parse("<$name>$value</$name>")
    }

    init {
        server.createContext(BASE) { exchange ->
            val path = exchange.requestURI.rawPath.removePrefix(BASE)
            val query = exchange.requestURI.rawQuery?.split('&')?.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val request = exchange.requestMethod + " " + path.substringAfter('/') + (exchange.requestURI.rawQuery?.let { "?$it" } ?: "")
            requests.add(request)
            val body = exchange.requestBody.readBytes().decodeToString()
            val authorization = "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
            val (status, answer) = when {
                path.substringBefore('/') != user || exchange.requestHeaders.getFirst("Authorization") != authorization ->
                    401 to error("Unauthorized", 4001)
                failing.any { request.startsWith(it) } -> 500 to error("Server error", 5000)
                else -> answer(exchange.requestMethod, path.substringAfter('/'), query ?: emptyMap(), body)
            }
            val bytes = answer.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/xml")
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun answer(method: String, path: String, query: Map<String, String>, body: String): Pair<Int, String> {
        val number = path.removePrefix("services/BroadWorksAnywhere/Location/")
        val logType = path.substringAfter("directories/").substringBefore('/')
        return when {
            method == "GET" && path == "services/" -> 200 to document("Services", services.joinToString("") {
                "<service><name>$it</name><uri>/v2.0/user/$user/services/${it.replace(" ", "")}</uri></service>"
            })
            path == "services/BroadWorksAnywhere/Location" && method == "POST" -> fields(body).let { location ->
                val phoneNumber = location["phoneNumber"]?.textContent.orEmpty()
                if (phoneNumber.isEmpty() || locations.containsKey(phoneNumber)) 409 to error("Location $phoneNumber exists already", 4101)
                else 201.also { locations[phoneNumber] = location } to ""
            }
            number != path -> when {
                !locations.containsKey(number) -> 404 to error("No location $number", 4102)
                method == "GET" -> 200 to document("BroadWorksAnywhereLocation", render(locations.getValue(number)))
                method == "DELETE" -> 200.also { locations.remove(number) } to ""
                method == "PUT" -> 200.also {
                    val location = locations.remove(number)!!.apply { putAll(fields(body)) }
                    locations[location.getValue("phoneNumber").textContent] = location
                } to ""
                else -> 405 to error("Not allowed", 4000)
            }
            path.startsWith("services/") && path.removePrefix("services/") in services.map { it.replace(" ", "") } -> {
                val service = path.removePrefix("services/")
                when (method) {
                    "GET" -> 200 to document(service, render(settings[service].orEmpty()) + if (service != "BroadWorksAnywhere") "" else
                        "<locations>" + locations.values.joinToString("") { "<location>${render(it.filterKeys { name -> name != "active" })}</location>" } + "</locations>")
                    "PUT" -> 200.also { settings.getOrPut(service) { LinkedHashMap() }.putAll(fields(body)) } to ""
                    else -> 405 to error("Not allowed", 4000)
                }
            }
            logType == "CallLogs" || logType == "EnhancedCallLogs" -> when {
                method == "DELETE" -> {
                    val (status, id) = path.substringAfter(logType).removePrefix("/").split('/').plus("").let { it[0] to it[1] }
                    if (status !in listOf("", "placed", "received", "missed")) 400 to error("No call log $status", 4201)
                    else 200.also { callLogs.removeIf { (status == "" || it.type == status) && (id == "" || it.id == id) } } to ""
                }
                method == "GET" && logType == "CallLogs" -> 200 to document("CallLogs", listOf("placed", "received", "missed").joinToString("") { type ->
                    "<$type>" + callLogs.filter { it.type == type }.joinToString("") {
                        "<callLogsEntry><callLogId>${it.id}</callLogId><phoneNumber>${it.number}</phoneNumber><name>${it.name}</name><time>${it.time}</time></callLogsEntry>"
                    } + "</$type>"
                })
                method == "GET" -> 200 to document("EnhancedCallLogs", "<callLogs>" + callLogs.joinToString("") {
                    "<callLogsEntry><callLogId>${it.id}</callLogId><callLogType>${it.type}</callLogType><phoneNumber>${it.number}</phoneNumber>" +
                        "<name>${it.name}</name><startTime>${it.time}</startTime></callLogsEntry>"
                } + "</callLogs>")
                else -> 405 to error("Not allowed", 4000)
            }
            method == "GET" && path == "directories/Enterprise" -> {
                val start = query["start"]?.toIntOrNull() ?: 1
                val page = directory.drop(start - 1).take(query["results"]?.toIntOrNull() ?: 50)
                200 to document("Enterprise", "<startIndex>$start</startIndex><numberOfRecords>${page.size}</numberOfRecords>" +
                    "<totalAvailableRecords>${directory.size}</totalAvailableRecords><enterpriseDirectory>" + page.joinToString("") {
                    "<directoryDetails><userId>${it.userId}</userId><firstName>${it.firstName}</firstName><lastName>${it.lastName}</lastName>" +
                        "<number>${it.number}</number><extension>${it.extension}</extension><mobile>${it.mobile}</mobile></directoryDetails>"
                } + "</enterpriseDirectory>")
            }
            // Click-to-dial here only records the address and answers with an id built from the
            // number of recorded calls, so the first call gives call1. No call is placed, whereas
            // BroadWorks sets up a call to the address.
            method == "POST" && path == "calls/new" && query["address"] != null -> 201.also { calls.add(query.getValue("address")) } to
                document("CallStartInfo", "<callId>call${calls.size}</callId>")
            else -> 404 to error("No such resource: $path", 4004)
        }
    }

    private fun parse(xml: String): Element = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        .newDocumentBuilder().parse(InputSource(StringReader(xml))).documentElement

    /** The elements of a document's root, by name. */
    private fun fields(xml: String): MutableMap<String, Element> =
        parse(xml).childNodes.let { nodes -> (0 until nodes.length).map { nodes.item(it) } }.filterIsInstance<Element>()
            .associateByTo(LinkedHashMap()) { it.localName }

    private fun render(fields: Map<String, Element>): String = fields.values.joinToString("") { render(it) }

    private fun render(node: Node): String = if (node is Element) {
        "<${node.localName}>" + (0 until node.childNodes.length).joinToString("") { render(node.childNodes.item(it)) } + "</${node.localName}>"
    } else {
        node.textContent.replace("&", "&amp;").replace("<", "&lt;")
    }

    private fun error(summary: String, code: Int) =
        document("ErrorInfo", "<summary>$summary</summary><summaryEnglish>$summary</summaryEnglish><errorCode>$code</errorCode>")

    private fun document(root: String, content: String) =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><$root xmlns=\"http://schema.broadsoft.com/xsi\">$content</$root>"

    override fun close() {
        server.stop(0)
    }

    private companion object {
        const val BASE = "/com.broadsoft.xsi-actions/v2.0/user/"
    }
}

/** Starts a server for the user and password given, and prints its address. */
fun main(args: Array<String>) {
    println("XSI server for ${args[0]}: " + XsiServer(args[0], args[1]).url)
}
