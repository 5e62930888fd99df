/*
 * Tests message status encoding, message helpers and per-owner IM storage under Robolectric. The
 * first two tests call helpers directly. The last starts the controllers and switches the settings
 * owner. It shows that a message stored for one owner is found only while that owner is current.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.InvalidMessageStatus
import com.lanvino.common.controller.im.storiodb.entities.MessageFlag
import com.lanvino.common.controller.im.storiodb.entities.MessagePrefix
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.im.util.getInitials
import com.lanvino.common.controller.im.util.getObfuscatedText
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.startControllers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImRulesTest {
    /**
     * An incoming message with fixed ids; only the text and time vary.
     */
    private fun message(text: String, time: Long) = InstantMessageData(0, 1, "x", text, time, ImStatusData.INCOMING)

    @Test
    fun messageStatusSurvivesSaveAndLoad() {
        val read = MessageStatus(MessagePrefix.INCOMING_IMAGE_TRANSFER, MessageFlag.INCOMING_FT_RECEIVING, read = true)
        // The status packs prefix, flag and read bit into one int, and decoding intValue must
        // return all three.
        val loaded = MessageStatus.fromStatusId(read.intValue)
        assertEquals(listOf(MessagePrefix.INCOMING_IMAGE_TRANSFER, MessageFlag.INCOMING_FT_RECEIVING, true), listOf(loaded.prefix, loaded.flag, loaded.read))
        assertFalse(MessageStatus.fromStatusId(MessageStatus(MessagePrefix.INCOMING_FILE_TRANSFER, MessageFlag.INCOMING_FT_REJECTED, false).intValue).read)
        // The plain outgoing-failed id decodes to the OUT_FAILED flag.
        assertEquals(MessageFlag.OUT_FAILED, MessageStatus.fromStatusId(ImStatusData.OUTGOING_FAILED).flag)
        // Legacy incoming ids, an outgoing flag under an incoming prefix, an unknown prefix
        assertFalse(MessageStatus.fromStatusId(10).read)
        // An outgoing flag under an incoming prefix decodes to InvalidMessageStatus rather than a
        // normal status.
        assertTrue(MessageStatus.fromStatusId(MessagePrefix.INCOMING_FILE_TRANSFER.prefixId + MessageFlag.OUT_FT_SENDING.flagId) is InvalidMessageStatus)
        // So does an id whose prefix is unknown.
        assertTrue(MessageStatus.fromStatusId(0x7700) is InvalidMessageStatus)
    }

    @Test
    fun duplicatesRoomEventsInvitesInitialsAndLogText() {
        // The same text 199 ms apart counts as a duplicate, 200 ms apart does not; two nulls
        // match, one null does not.
        assertTrue(ImHelper.isDuplicate(message("hi", 1000), message("hi", 1199)))
        assertFalse(ImHelper.isDuplicate(message("hi", 1000), message("hi", 1200)))
        assertFalse(ImHelper.isDuplicate(message("hi", 1000), null))
        assertTrue(ImHelper.isDuplicate(null as InstantMessageData?, null))

        val context = startControllers()
        // A JOINED event shows the user part of the SIP address; an unknown tag or text without
        // '|' is returned unchanged.
        assertEquals("amy joined", ImHelper.formatLocalMessage(context, "JOINED|sip:amy@lanvino.com"))
        assertEquals("UNKNOWN|x", ImHelper.formatLocalMessage(context, "UNKNOWN|x"))
        assertEquals("plain", ImHelper.formatLocalMessage(context, "plain"))

        // Only the pcr scheme is parsed, giving the host and the URL-decoded roomName; other
        // schemes give null.
        assertEquals("room.lanvino.com" to "Team A", ImHelper.parseRoomInvite("pcr://room.lanvino.com?roomName=Team%20A"))
        assertNull(ImHelper.parseRoomInvite("http://room.lanvino.com?roomName=x"))

        // Initials take the first letter of each word in upper case, skip "&", and keep a flag
        // emoji whole.
        assertEquals("AB", "ann & bob".getInitials())
        assertEquals("🇫🇷P", "🇫🇷 paris".getInitials())
        // Logged text keeps the first three characters, masks the rest and appends the length.
        assertEquals("hel** length:5", message("hello", 0).getObfuscatedText())
    }

    @Test
    fun eachSettingsOwnerHasItsOwnMessages() {
        // The owner is set before the controllers start, so the first IM data belongs to ann.
        BriaGraph.getSettings().owner = "ann"
        startControllers()
        val imData = BriaGraph.imData
        val conversation = imData.getOrCreateConversation(ChatType.SIP, "sip:amy@lanvino.com", "ann@lanvino.com")
        imData.addMessage(conversation.id, "e1", "for ann", 1, ImStatusData.INCOMING)

        // The database changes hands on the IM executor
        BriaGraph.getSettings().owner = "bob"
        // Waiting on an empty task lets the owner switch queued on the IM executor finish before
        // the lookup.
        BriaGraph.imExecutorService.submit {}.get()
        // Under bob, ann's message cannot be found.
        assertNull(imData.getMessageByExternalId("e1"))
        BriaGraph.getSettings().owner = "ann"
        BriaGraph.imExecutorService.submit {}.get()
        // Back under ann, the same message is found again.
        assertEquals("for ann", imData.getMessageByExternalId("e1")?.message)
    }
}
