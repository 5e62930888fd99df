package com.lanvino.common.controller.calllog.db.pttcalllogtable

/** The kind of a push-to-talk call in its log. */
enum class PttCallType { INCOMING, OUTGOING, MISSED }
