/*
 * Converts a packed integer message status to a prefix, a flag and a read state, and back again.
 * fromStatusId takes the prefix from the high byte and the flag from the low byte, and incoming
 * transfers keep their read state in bit 0. intValue rebuilds the integer the same way. The other
 * methods query the flag or move it forward.
 */
package com.lanvino.common.controller.im.storiodb.entities

import com.lanvino.common.controller.im.storiodb.entities.MessagePrefix.*

open class MessageStatus(var prefix: MessagePrefix = MessagePrefix.NOT_FILE_TRANSFER,
                         var flag: MessageFlag,
                         var read: Boolean = true) {

    companion object {
        fun fromStatusId(id: Int): MessageStatus {
            // The high byte (id and 0xFF00) selects the prefix. If no prefix matches, or no flag
            // matches, an InvalidMessageStatus is returned instead.
            MessagePrefix.values().firstOrNull { it.prefixId == (id and 0xFF00) }?.also { prefix ->
                val fileTransferMask: Int = if (prefix == INCOMING_FILE_TRANSFER || prefix == INCOMING_IMAGE_TRANSFER) 0xFE else 0xFF
                var isRead = true
                val flag = when (prefix) {
                    // For non-transfer statuses the whole id is matched. A few special ids all map
                    // to INCOMING, each with its own read state.
                    NOT_FILE_TRANSFER -> when (id) {
                        // Special incoming statuses, all mapped to MessageFlag.INCOMING
                        ImStatusData.INCOMING_UNREAD -> {
                            isRead = false
                            MessageFlag.INCOMING
                        }
                        ImStatusData.INCOMING_READ -> {
                            isRead = true
                            MessageFlag.INCOMING
                        }
                        12 -> {
                            isRead = false
                            MessageFlag.INCOMING
                        }
                        // Typical
                        else -> MessageFlag.values().firstOrNull { it.flagId == id }
                    }
                    // Read is true only when bit 0 of the id is set; outgoing transfers keep the
                    // default of read.
                    INCOMING_FILE_TRANSFER, INCOMING_IMAGE_TRANSFER -> MessageFlag.values().firstOrNull { it.flagId == (id and fileTransferMask) && it.isIncoming }.also { isRead = id and 1 == 1 }
                    OUTGOING_FILE_TRANSFER, OUTGOING_IMAGE_TRANSFER -> MessageFlag.values().firstOrNull { it.flagId == (id and fileTransferMask) && !it.isIncoming }
                    else -> null // Should never happen
                }
                if (flag != null) {
                    return MessageStatus(prefix, flag, isRead)
                }
            }
            return InvalidMessageStatus()
        }
    }

    // Reverses fromStatusId: the sum of the prefix and flag ids, plus 1 for a read incoming
    // transfer, so the read bit survives a round trip. For non-transfer statuses the read state is
    // not encoded here.
    val intValue: Int
        get() = prefix.prefixId + flag.flagId + if (read && isIncomingFT()) 1 else 0

    fun isInProgress(): Boolean {
        return flag == MessageFlag.INCOMING_FT_RECEIVING || flag == MessageFlag.OUT_FT_SENDING
    }

    fun isWaitingForUserPrompt(): Boolean {
        return flag == MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO || flag == MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT
    }

    fun isOutgoingPending(): Boolean {
        return flag == MessageFlag.OUT_FT_PENDING
    }

    fun isIncomingFT(): Boolean {
        return prefix == MessagePrefix.INCOMING_IMAGE_TRANSFER || prefix == MessagePrefix.INCOMING_FILE_TRANSFER
    }

    fun isOutgoingFT(): Boolean {
        return prefix == MessagePrefix.OUTGOING_IMAGE_TRANSFER || prefix == MessagePrefix.OUTGOING_FILE_TRANSFER
    }

    fun isRejected(): Boolean {
        return flag == MessageFlag.INCOMING_FT_REJECTED
    }

    // Only transfer statuses change; any other status keeps its flag.
    fun moveToProgress() {
        if (isIncomingFT()) {
            flag = MessageFlag.INCOMING_FT_RECEIVING
        } else if (isOutgoingFT()) {
            flag = MessageFlag.OUT_FT_SENDING
        }
    }

}
