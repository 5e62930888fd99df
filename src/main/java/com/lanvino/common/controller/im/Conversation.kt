package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

/** A conversation on screen: one-on-one (SIP, XMPP or SMS) or a chat room. */
sealed class Conversation {
    abstract val id: ConversationId

    /** The id of the conversation in the IM data; a chat room has none. */
    abstract val imDataId: Long?

    class OneOnOne(val entity: ImConversationData) : Conversation() {
        override val id get() = ConversationId.OneOnOneId(entity.id)
        override val imDataId: Long? get() = entity.id
    }

    class ChatRoom(val entity: com.lanvino.common.controller.im.roomdb.entities.ChatRoom) : Conversation() {
        override val id get() = ConversationId.ChatRoomId(entity.id)
        override val imDataId: Long? get() = null
    }
}

sealed class ConversationId {
    data class OneOnOneId(val id: Long) : ConversationId()
    data class ChatRoomId(val id: Long) : ConversationId()
}

/** One message of a conversation. */
data class ConversationMessageId(val conversationId: ConversationId, val messageId: Long)

/** Told when a message of a one-on-one conversation could not be delivered. */
fun interface IChatApiObserver {
    fun onDeliveryFailed(code: com.lanvino.common.sip.SipResponseCode, statusText: String?, id: ConversationId.OneOnOneId)
}
