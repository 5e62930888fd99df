/*
 * Helpers for instant messages: they normalize incoming text, detect near-simultaneous duplicates,
 * turn room event strings into localized text and parse room invite links. The functions share no
 * state, and formatLocalMessage reads buddies from BriaGraph to resolve display names.
 */
package com.lanvino.common.controller.im.util

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.R
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.AndroidUtils
import java.net.URL
import java.net.URLDecoder

/**
 * Utility functions for IM controllers/services.
 */
object ImHelper {


    /**
     * [processIncomingMessage]
     *
     * Performs any necessary processing of an incoming message.
     * Returns the plain text of a text/html message, other messages unchanged.
     */
    fun processIncomingMessage(incomingMessage: String?, contentType: String?): String {
        // Null or empty input gives an empty string whatever the content type. A null content type
        // is not equal to "text/html", so in that case the message is returned unchanged.
        if (incomingMessage == null || incomingMessage.isEmpty()) {
            return ""
        }
        return if (contentType.equals("text/html", ignoreCase = true)) {
            AndroidUtils.getHtml(incomingMessage).toString()
        } else {
            incomingMessage
        }
    }

    fun isDuplicate(message1: InstantMessageData?, message2: InstantMessageData?): Boolean {
        if (message1 == null && message2 == null) {
            return true
        }
        if (message1 == null && message2 != null) {
            return false
        }
        if (message1 != null && message2 == null) {
            return false
        }
        // Both are non-null here. They match when the texts are equal and the times differ by less
        // than 200; for example, 1000 and 1150 match, while 1000 and 1200 do not.
        return (message1!!.message == message2!!.message && Math.abs(message1.time - message2.time) < 200)
    }

    /**
     * Same rule as the InstantMessageData overload, but using text and creationTime.
     */
    fun isDuplicate(message1: Message?, message2: Message?): Boolean {
        if (message1 == null && message2 == null) {
            return true
        }
        if (message1 == null && message2 != null) {
            return false
        }
        if (message1 != null && message2 == null) {
            return false
        }
        return (message1!!.text == message2!!.text && Math.abs(message1.creationTime - message2.creationTime) < 200)
    }

    /**
     * [formatLocalMessage]
     * Messages which are formatted to indicate room events (join/leave, etc.)
     */
    fun formatLocalMessage(context: Context, rawMessage: String): String {
        val formatedMessage: String

        // Event type is separated from its argument by '|'
        val pos = rawMessage.indexOf("|")
        // Only the first '|' splits the string, so the argument may itself contain '|'.
        if (pos == -1) return rawMessage

        // part before | in RoomMessages means some event
        // Messages in rooms can come with various types: "JOINED|<buddy key>" - join
        // If no buddy matches the key, the username from the IM address is shown

        var particpantName: String = ""
        val type = rawMessage.substring(0, pos)

        if (!type.isBlank()) {
            // Only JOINED and LEFT use the argument, which is a buddy key. It is resolved to the
            // buddy's display name, or else to the username from the key's IM address; if neither
            // is found, the raw key is kept.
            if (listOf("JOINED", "LEFT").contains(type)) {
                particpantName = rawMessage.substring(pos + 1)
                var buddy = BriaGraph.buddies.getBuddyByNewKey(particpantName)
                if (buddy != null) particpantName = buddy.formattedNames.getNameForDisplay()
                else {
                    // Still nothing, maybe Sip address?
                    val imAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(particpantName)
                    if (imAddress != null) particpantName = ImpsUtils.getUsernameFromAddress(imAddress)
                }
            }
        }

        // An empty type means the message began with '|', and it is returned unchanged, as are
        // unknown types. For example, "LEFT|k" becomes the participant-left text with the resolved
        // name.
        if(!TextUtils.isEmpty(type)) {
            formatedMessage =
                when (type) {
                    "JOINED" -> context.getString(R.string.tParticipantJoined, particpantName)
                    "LOCAL_JOINED" -> context.getString(R.string.tYouHaveEnteredTheRoom)
                    "LEFT" -> context.getString(R.string.tParticipantLeft, particpantName)
                    "ADDED" -> context.getString(R.string.tAddedParticipant)
                    "LOCAL_INVITED" -> context.getString(R.string.tYouWereInvitedToChatRoom)
                    "REMOVED" -> context.getString(R.string.tParticipantRemoved)
                    "LOCAL_LEFT" -> context.getString(R.string.tYouWareRemovedFromRoom)
                    else -> rawMessage
                }
        }
        else formatedMessage = rawMessage

        return formatedMessage
    }

    fun parseRoomInvite(message: String): Pair<String, String>? {
        // The pcr scheme is swapped for http because java.net.URL throws MalformedURLException for
        // a scheme it has no handler for. Strings it still cannot parse make this method throw.
        if (message.startsWith("pcr://")) {
            val webMessage = message.replace("pcr://", "http://")
            val url = URL(webMessage)
            if (!url.authority.isBlank()) {
                if (url.query?.startsWith("roomName=") == true) {
                    return Pair(url.authority, URLDecoder.decode(url.query.removePrefix("roomName="), "utf-8"))
                }
            }
        }
        return null
    }
}
