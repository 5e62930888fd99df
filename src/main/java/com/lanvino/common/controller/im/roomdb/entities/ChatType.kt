package com.lanvino.common.controller.im.roomdb.entities

/** The kind of a conversation, stored as its [typeId]. */
enum class ChatType(val typeId: Int) { SIP(1), XMPP(2) }
