package com.lanvino.common.controller.calllog.db.calllogtable

/** One call of the call log. */
class CallLogEntity {
    var id: Long = 0
    var callType: CallType = CallType.PLACED
    /** The call's id on the server that keeps the log, if one does. */
    var externalId: String = ""
    /** When the call started, in milliseconds since 1970. */
    var date: Long = 0
}
