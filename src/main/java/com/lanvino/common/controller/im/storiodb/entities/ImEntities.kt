package com.lanvino.common.controller.im.storiodb.entities

import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.uireusable.datatypes.MessageListItemData

/** A one-on-one conversation: [participants] holds the remote buddy key(s), comma separated. A room also has whether it is public and when it was made. */
class ImConversationData(
    val id: Long,
    val type: Int,
    val remoteKey: String,
    val participants: String?,
    val accountId: String,
    val displayName: String?,
    val publicRoom: Boolean = false,
    val creationTime: Long = 0
) {
    enum class Kind { Xmpp, Sip, Sms, SmsApi }

    val kind: Kind
        get() = when (ChatType.typeFromInt(type)) {
            ChatType.XMPP -> Kind.Xmpp
            ChatType.SMS -> Kind.Sms
            ChatType.SMS_API -> Kind.SmsApi
            else -> Kind.Sip
        }
}

/** A message of a one-on-one conversation; [status] is a [MessageStatus.intValue]. */
class InstantMessageData(
    val id: Long,
    val conversationId: Long,
    val externalId: String,
    val message: String,
    val time: Long,
    val status: Int
)

val InstantMessageData.isTransfer: Boolean
    get() = MessageStatus.fromStatusId(status).let { it.isIncomingFT() || it.isOutgoingFT() }

fun MessageListItemData.isOutgoingImage(): Boolean = MessageStatus.fromStatusId(status).prefix == MessagePrefix.OUTGOING_IMAGE_TRANSFER

/** The high byte of a status. */
enum class MessagePrefix(val prefixId: Int) {
    NOT_FILE_TRANSFER(0x0000),
    INCOMING_FILE_TRANSFER(0x0100),
    OUTGOING_FILE_TRANSFER(0x0200),
    INCOMING_IMAGE_TRANSFER(0x0300),
    OUTGOING_IMAGE_TRANSFER(0x0400)
}

/** The low byte of a status; incoming transfer flags are even, their odd neighbour means read. */
enum class MessageFlag(val flagId: Int, val isIncoming: Boolean) {
    INCOMING(2, true),
    OUT_SENDING(4, false),
    OUT_DELIVERED(6, false),
    OUT_FAILED(8, false),
    INCOMING_FT_WAITING_FOR_USER_PROMPT(0x20, true),
    INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO(0x22, true),
    INCOMING_FT_RECEIVING(0x24, true),
    INCOMING_FT_REJECTED(0x26, true),
    OUT_FT_PENDING(0x30, false),
    OUT_FT_SENDING(0x32, false),
    INVALID(-1, false)
}

class InvalidMessageStatus : MessageStatus(MessagePrefix.NOT_FILE_TRANSFER, MessageFlag.INVALID)

object ImStatusData {
    val INCOMING = MessageStatus(flag = MessageFlag.INCOMING).intValue
    val OUTGOING_SENDING = MessageStatus(flag = MessageFlag.OUT_SENDING).intValue
    val OUTGOING_DELIVERED = MessageStatus(flag = MessageFlag.OUT_DELIVERED).intValue
    val OUTGOING_FAILED = MessageStatus(flag = MessageFlag.OUT_FAILED).intValue
    /** An incoming message that arrived while its conversation wasn't open, and after it is read. */
    const val INCOMING_UNREAD = 10
    const val INCOMING_READ = 11

    /** The statuses of outgoing messages that may be sent again. */
    val OUTGOING_ERROR_STATE_LIST = listOf(OUTGOING_FAILED)
}
