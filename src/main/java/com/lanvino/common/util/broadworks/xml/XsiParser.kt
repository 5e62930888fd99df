/*
 * Turns XSI response bodies into the data classes of the object package. Every public parser first
 * calls parse, which checks that the root element has the expected local name and the XSI
 * namespace, then reads values with the private Element helpers. Missing elements come out as
 * empty text, false or an empty list, so only a wrong root, malformed XML or an unparsable number
 * makes a call throw. A body that fails the root check can be passed to parseErrorInfo to read the
 * server's error document.
 */
package com.lanvino.common.util.broadworks.xml

import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.BroadworksContact
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.CallLogs
import com.lanvino.common.util.broadworks.`object`.CallLogsEntry
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.EnhancedCallLogs
import com.lanvino.common.util.broadworks.`object`.Enterprise
import com.lanvino.common.util.broadworks.`object`.Location
import com.lanvino.common.util.broadworks.`object`.Personal
import com.lanvino.common.util.broadworks.`object`.PersonalEntry
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.Service
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal
import org.w3c.dom.Element
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

/** Reads the XSI documents; a body that is not the document asked for throws. */
object XsiParser {
    /** The error document the server answers a failed request with. */
    data class ErrorInfo(val summary: String, val summaryEnglish: String, val errorCode: String)

    /**
     * Each direct service child of the root gives one Service, in document order; the result is
     * copied into a new ArrayList.
     */
    fun parseAvailableServices(xml: String): ArrayList<Service> =
        ArrayList(parse(xml, "Services").all("service").map { Service(it.text("name"), it.text("uri")) })

    /**
     * Only the locations inside the first locations element are read; without one the list is
     * empty.
     */
    fun parseBroadWorksAnywhere(xml: String): BroadWorksAnywhere? = parse(xml, "BroadWorksAnywhere").run {
        BroadWorksAnywhere(flag("alertAllLocationsForClickToDialCalls"),
            list("locations", "location").map { Location(it.text("phoneNumber"), it.text("description")) })
    }

    fun parseBroadWorksAnywhereLocation(xml: String): BroadWorksAnywhereLocation? =
        parse(xml, "BroadWorksAnywhereLocation").run { BroadWorksAnywhereLocation(text("phoneNumber"), text("description"), flag("active")) }

    fun parseCallForwardingAlways(xml: String): CallForwardingAlways? =
        parse(xml, "CallForwardingAlways").run { CallForwardingAlways(flag("active"), text("forwardToPhoneNumber"), flag("ringSplash")) }

    fun parseCallForwardingBusy(xml: String): CallForwardingBusy? =
        parse(xml, "CallForwardingBusy").run { CallForwardingBusy(flag("active"), text("forwardToPhoneNumber")) }

    /**
     * A missing or non-numeric numberOfRings, such as "" or "three", gives 3, the same as the data
     * class default.
     */
    fun parseCallForwardingNoAnswer(xml: String): CallForwardingNoAnswer? = parse(xml, "CallForwardingNoAnswer").run {
        CallForwardingNoAnswer(flag("active"), text("forwardToPhoneNumber"), text("numberOfRings").toIntOrNull() ?: 3)
    }

    fun parseDoNotDisturb(xml: String): DoNotDisturb? =
        parse(xml, "DoNotDisturb").run { DoNotDisturb(flag("active"), flag("ringSplash")) }

    fun parseRemoteOffice(xml: String): RemoteOffice? =
        parse(xml, "RemoteOffice").run { RemoteOffice(flag("active"), text("remoteOfficeNumber")) }

    /**
     * Each simRingLocation contributes its address text, so a location without an address element
     * adds an empty string.
     */
    fun parseSimultaneousRingPersonal(xml: String): SimultaneousRingPersonal? = parse(xml, "SimultaneousRingPersonal").run {
        SimultaneousRingPersonal(flag("active"), list("simRingLocations", "simRingLocation").map { it.text("address") })
    }

    /**
     * The group name is passed as callLogType, so each basic entry carries "placed", "received" or
     * "missed" just as an enhanced entry carries its own type.
     */
    fun parseBasicCallLogs(xml: String): CallLogs? = parse(xml, "CallLogs").run {
        fun entries(group: String) = list(group, "callLogsEntry").map {
            CallLogsEntry(it.text("callLogId"), it.text("phoneNumber"), it.text("name"), it.text("time"), group)
        }
        CallLogs(entries("placed"), entries("received"), entries("missed"))
    }

    /**
     * Unlike the basic log, the enhanced entries keep their time in startTime, which fills the
     * time field of CallLogsEntry.
     */
    fun parseEnhancedCallLogs(xml: String): EnhancedCallLogs? = EnhancedCallLogs(
        parse(xml, "EnhancedCallLogs").list("callLogs", "callLogsEntry").map {
            CallLogsEntry(it.text("callLogId"), it.text("phoneNumber"), it.text("name"), it.text("startTime"), it.text("callLogType"))
        })

    /**
     * Entries are the direct entry children of the root, not nested in a group element.
     */
    fun parsePersonal(xml: String): Personal? =
        Personal(parse(xml, "Personal").all("entry").map { PersonalEntry(it.text("name"), it.text("number")) })

    /**
     * The three counts are parsed with toInt, so a missing or non-numeric count throws
     * NumberFormatException; for example an empty startIndex gives "".toInt(), which throws.
     */
    fun parseEnterprise(xml: String): Enterprise? = parse(xml, "Enterprise").run {
        Enterprise(text("startIndex").toInt(), text("numberOfRecords").toInt(), text("totalAvailableRecords").toInt(),
            list("enterpriseDirectory", "directoryDetails").map {
                BroadworksContact(it.text("userId"), it.text("firstName"), it.text("lastName"), it.text("number"),
                    it.text("extension"), it.text("mobile"))
            })
    }

    /**
     * Fails like the other parsers when the body's root is not an XSI ErrorInfo.
     */
    fun parseErrorInfo(xml: String): ErrorInfo =
        parse(xml, "ErrorInfo").run { ErrorInfo(text("summary"), text("summaryEnglish"), text("errorCode")) }

    private fun parse(xml: String, root: String): Element {
        // Namespace awareness is needed for localName and namespaceURI to be filled; without it
        // localName is null and the root check below would always fail.
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        // A DefaultHandler ignores warnings and recoverable errors and throws on fatal ones, so
        // malformed XML surfaces as a SAXException.
        val element = factory.newDocumentBuilder().apply { setErrorHandler(DefaultHandler()) }.parse(InputSource(StringReader(xml))).documentElement
        // Throws IllegalArgumentException when the root name or namespace differs, for example an
        // ErrorInfo body given to parseDoNotDisturb.
        require(element.localName == root && element.namespaceURI == XSI_NAMESPACE) { "not an XSI $root: ${element.localName}" }
        return element
    }

    /**
     * Looks only at direct children, skips text and comment nodes, and keeps document order.
     */
    private fun Element.all(name: String): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.localName == name }

    /**
     * Uses the first matching child and its trimmed text, including any nested text; a missing
     * element gives "".
     */
    private fun Element.text(name: String): String = all(name).firstOrNull()?.textContent?.trim() ?: ""

    /**
     * True only for "true" in any letter case; missing text or any other value is false.
     */
    private fun Element.flag(name: String): Boolean = text(name).toBoolean()

    /**
     * Reads items from the first group element only; a missing group gives an empty list.
     */
    private fun Element.list(group: String, item: String): List<Element> = all(group).firstOrNull()?.all(item) ?: emptyList()
}
