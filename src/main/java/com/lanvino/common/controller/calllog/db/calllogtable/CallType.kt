package com.lanvino.common.controller.calllog.db.calllogtable

/** The kind of a call in the call log; the order is the XSI call status (received, placed, missed). */
enum class CallType { RECEIVED, PLACED, MISSED, CONFERENCE, CONFERENCE_HOSTED }
