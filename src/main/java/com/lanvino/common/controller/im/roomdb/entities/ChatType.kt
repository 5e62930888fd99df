/*
 * Maps each conversation kind to its stored id and groups the kinds into SMS and instant-messaging
 * sets.
 */
package com.lanvino.common.controller.im.roomdb.entities

/** The kind of a conversation, stored as its [typeId]. */
enum class ChatType(val typeId: Int) {
    SIP(1), XMPP(2), INVALID(0), SMS(3), SMS_API(4), PCR_GROUPCHAT(5);

    val isSMS: Boolean
        get() = this == SMS || this == SMS_API

    val isIm: Boolean
        get() = this == SIP || this == XMPP || this == PCR_GROUPCHAT

    companion object {
        /**
         * An id with no kind, such as 7, gives INVALID.
         */
        fun typeFromInt(id: Int): ChatType = values().firstOrNull { it.typeId == id } ?: INVALID
    }
}
