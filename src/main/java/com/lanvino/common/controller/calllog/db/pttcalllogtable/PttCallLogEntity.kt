package com.lanvino.common.controller.calllog.db.pttcalllogtable

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One push-to-talk call of the settings owner's log. */
@Entity(tableName = "ptt_call_log")
class PttCallLogEntity {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var owner: String = ""
    var type: PttCallType = PttCallType.INCOMING
    /** The channel or the party of the call. */
    var name: String = ""
    var date: Long = 0
    /** A missed call is unseen until the log is marked seen. */
    var seen: Boolean = false
}
