/*
 * Builds the XML request bodies sent to the provisioning server.
 */
package com.lanvino.common.controller.provisioning.core

import android.content.Context
import android.util.Xml
import java.io.StringWriter

object ProvisioningUtils {
    /**
     * A request to the provisioning server: the user's credentials and one [requestType] element
     * that carries [attributes], for example
     * `<provisioning_request application="…"><login username="…" password="…" spid="…"/><setting settingPath="…" settingValue="…"/></provisioning_request>`.
     */
    @JvmStatic
    fun generateProvRequestXml(
        context: Context, username: String?, password: String?, spid: String?, requestType: String, attributes: Map<String, String>
    ): String {
        // The serializer writes into this buffer, and its text is the result.
        val writer = StringWriter()
        val xml = Xml.newSerializer()
        xml.setOutput(writer)
        // Declares UTF-8 in the prolog; passing null leaves out the standalone attribute.
        xml.startDocument("UTF-8", null)
        xml.startTag(null, "provisioning_request").attribute(null, "application", context.packageName)
        // A null username, password or spid is written as an empty attribute, so the login element
        // always carries all three.
        xml.startTag(null, "login").attribute(null, "username", username.orEmpty())
            .attribute(null, "password", password.orEmpty()).attribute(null, "spid", spid.orEmpty())
        xml.endTag(null, "login")
        // requestType becomes the tag name, e.g. "setting", and each map entry one attribute of
        // it; an empty map gives an empty element.
        xml.startTag(null, requestType)
        attributes.forEach { (name, value) -> xml.attribute(null, name, value) }
        xml.endTag(null, requestType)
        // Tags close in reverse order of opening; endDocument flushes the serializer so the writer
        // holds the whole text.
        xml.endTag(null, "provisioning_request")
        xml.endDocument()
        return writer.toString()
    }
}
