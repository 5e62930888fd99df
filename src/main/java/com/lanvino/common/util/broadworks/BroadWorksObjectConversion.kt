package com.lanvino.common.util.broadworks

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.util.broadworks.`object`.BroadworksContact
import com.lanvino.common.util.broadworks.`object`.CallLogs
import com.lanvino.common.util.broadworks.`object`.CallLogsEntry
import com.lanvino.common.util.broadworks.`object`.EnhancedCallLogs
import com.lanvino.common.util.broadworks.`object`.Enterprise
import java.text.SimpleDateFormat
import java.util.Locale

/** Turns XSI documents into the app's objects. */
object BroadWorksObjectConversion {
    fun toDataObjects(enterprise: Enterprise): Collection<BroadworksContact> = enterprise.enterpriseDirectory

    /** Throws when there is no enhanced log, so that the basic one can be asked for. */
    fun toCallLogEntityMap(callLogs: EnhancedCallLogs?, account: Account): Map<Long, CallLogEntity> =
        toEntityMap(requireNotNull(callLogs) { "no enhanced call logs" }.callLogs)

    /** Keyed by the entity's id, the start time of the call; no log gives an empty map. */
    fun toCallLogEntityMap(callLogs: CallLogs?, account: Account): Map<Long, CallLogEntity> =
        toEntityMap(callLogs?.run { placed + received + missed } ?: emptyList())

    private fun toEntityMap(entries: List<CallLogsEntry>): Map<Long, CallLogEntity> {
        val timeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        return entries.map { entry ->
            CallLogEntity().apply {
                date = timeFormat.parse(entry.time)!!.time
                id = date
                callType = CallType.valueOf(entry.callLogType.uppercase(Locale.US))
                externalId = entry.callLogId
                number = entry.phoneNumber
                name = entry.name
            }
        }.associateBy { it.id }
    }
}
