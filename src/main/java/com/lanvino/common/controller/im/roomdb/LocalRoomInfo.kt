package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.v2.Jid

/** A room known from the server's room list. */
class LocalRoomInfo(val name: String, val topic: String, val jid: Jid, val password: String?, val publicRoom: Boolean, val time: Long)
