package com.lanvino.common.controller.calllog.db.calllogtable

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One call of the call log. */
@Entity(tableName = "call_log")
class CallLogEntity {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var callType: CallType = CallType.PLACED
    /** The call's id on the server that keeps the log, if one does. */
    var externalId: String = ""
    /** When the call started, in milliseconds since 1970. */
    var date: Long = 0
    /** The settings owner whose log holds the call. */
    var owner: String = ""
    var number: String = ""
    var name: String = ""
    /** A missed call is unread until the log is marked read. */
    var read: Boolean = false
    /** The call's recording, empty when there is none. */
    var recordFileName: String = ""
}
