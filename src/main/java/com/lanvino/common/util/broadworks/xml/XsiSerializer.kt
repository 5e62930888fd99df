/*
 * Builds XSI request bodies from the service setting data classes by plain string concatenation.
 * serialize picks the root name and field list by type, fields escapes each value and wraps it in
 * an element, and document adds the XML declaration and the XSI default namespace. The namespace
 * constant is the same one XsiParser requires on the roots it reads.
 */
package com.lanvino.common.util.broadworks.xml

import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhere
import com.lanvino.common.util.broadworks.`object`.BroadWorksAnywhereLocation
import com.lanvino.common.util.broadworks.`object`.CallForwardingAlways
import com.lanvino.common.util.broadworks.`object`.CallForwardingBusy
import com.lanvino.common.util.broadworks.`object`.CallForwardingNoAnswer
import com.lanvino.common.util.broadworks.`object`.DoNotDisturb
import com.lanvino.common.util.broadworks.`object`.RemoteOffice
import com.lanvino.common.util.broadworks.`object`.SimultaneousRingPersonal

/**
 * Shared with XsiParser, which rejects any root not in this namespace.
 */
const val XSI_NAMESPACE = "http://schema.broadsoft.com/xsi"

/** Writes the XSI documents that the service settings are sent in. */
object XsiSerializer {
    /**
     * Dispatches on the runtime type; any other type throws IllegalArgumentException. For
     * SimultaneousRingPersonal(true, listOf("a@b")) the content is
     * <active>true</active><simRingLocations><simRingLocation><address>a@b</address></simRingLocation></simRingLocations>.
     */
    fun serialize(item: Any): String = when (item) {
        // The locations are changed one by one through their own requests.
        is BroadWorksAnywhere -> document("BroadWorksAnywhere",
            fields("alertAllLocationsForClickToDialCalls" to item.alertAllLocationsForClickToDialCalls))
        is BroadWorksAnywhereLocation -> document("BroadWorksAnywhereLocation",
            fields("phoneNumber" to item.phoneNumber, "description" to item.description, "active" to item.active))
        is CallForwardingAlways -> document("CallForwardingAlways",
            fields("active" to item.active, "forwardToPhoneNumber" to item.forwardToPhoneNumber, "ringSplash" to item.ringSplash))
        is CallForwardingBusy -> document("CallForwardingBusy",
            fields("active" to item.active, "forwardToPhoneNumber" to item.forwardToPhoneNumber))
        is CallForwardingNoAnswer -> document("CallForwardingNoAnswer",
            fields("active" to item.active, "forwardToPhoneNumber" to item.forwardToPhoneNumber, "numberOfRings" to item.numberOfRings))
        is DoNotDisturb -> document("DoNotDisturb", fields("active" to item.active, "ringSplash" to item.ringSplash))
        is RemoteOffice -> document("RemoteOffice", fields("active" to item.active, "remoteOfficeNumber" to item.remoteOfficeNumber))
        is SimultaneousRingPersonal -> document("SimultaneousRingPersonal", fields("active" to item.active) +
            element("simRingLocations", item.simRingLocations.joinToString("") { element("simRingLocation", fields("address" to it)) }))
        else -> throw IllegalArgumentException("no XSI document for ${item.javaClass.simpleName}")
    }

    /**
     * The xmlns on the root is a default namespace, so every child element written inside it is in
     * the XSI namespace too.
     */
    private fun document(root: String, content: String): String =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><$root xmlns=\"$XSI_NAMESPACE\">$content</$root>"

    /**
     * Values are written with toString, so Booleans become true or false and numberOfRings a
     * decimal number; & is replaced first so the & of the entities added after it is not escaped
     * again, e.g. "a<b&c" becomes "a&lt;b&amp;c".
     */
    private fun fields(vararg fields: Pair<String, Any>): String = fields.joinToString("") { (name, value) ->
        element(name, value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
    }

    /**
     * Inserts content as it is, so text must already be escaped; fields does this for every value.
     */
    private fun element(name: String, content: String) = "<$name>$content</$name>"
}
