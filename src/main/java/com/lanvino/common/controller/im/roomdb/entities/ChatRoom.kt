package com.lanvino.common.controller.im.roomdb.entities

import com.lanvino.common.controller.im.v2.Jid

/** A multi-user chat. Chat rooms come with the second part of messaging; this is the form their callers read. */
data class ChatRoom(
    val id: Long,
    val type: Int,
    val kind: Kind,
    val chatKey: Jid,
    val state: ChatRoomState,
    val topic: String,
    val name: String?,
    val accountId: String,
    val isOffline: Boolean,
    val isUserOwner: Boolean,
    val open: Boolean,
    val publicRoom: Boolean,
    val creationTime: Long,
    val members: List<String>,
    val owners: List<String>,
    val invited: List<String>
) {
    enum class Kind { ChatRoom, GroupChat, Collab }

    fun isGroupChat(): Boolean = kind == Kind.GroupChat
}

enum class ChatRoomState { ACTIVE, INACTIVE }

/** A chat room's message. */
class Message(val text: String, val creationTime: Long, val externalId: String = "", val status: Int = 0)
