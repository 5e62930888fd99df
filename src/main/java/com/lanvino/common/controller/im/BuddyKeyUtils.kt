package com.lanvino.common.controller.im

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.branding.EAccountType

/** Buddy keys are addresses with their scheme: sip:…, xmpp:… or sms:… */
object BuddyKeyUtils {
    /** The address of a key, or null when it has no scheme. */
    fun getImAdressFromNewBuddyKey(key: String?): String? = key?.takeIf { ':' in it }?.substringAfter(':')

    /** The XMPP buddy of an `xmpp:` key; null for any other. */
    fun getXmppChatParticipantKeyFromBuddyKey(key: String?): XmppBuddy.Key? =
        key?.takeIf { it.startsWith("xmpp:") }?.let { XmppBuddy.Key(Jid.fromString(it), "") }

    fun getNewBuddyKey(buddy: Buddy): String = buddy.buddyKey
}

object ImpsUtils {
    /** A form of private text that a log may show: its start and its length. */
    fun privateStringToLogFormat(text: String): String = "${text.take(3)}** length:${text.length}"

    fun getUsernameFromAddress(address: String): String = address.substringBefore('@')
}

/** The type of account that carries the conversation. */
fun getAccountType(conversation: ImConversationData): EAccountType = when (conversation.kind) {
    ImConversationData.Kind.Xmpp -> EAccountType.Xmpp
    ImConversationData.Kind.SmsApi -> EAccountType.SmsApi
    ImConversationData.Kind.Sip, ImConversationData.Kind.Sms -> EAccountType.Sip
}
