package com.lanvino.common.util.broadworks.`object`

/** One call of an XSI call log; [callLogType] (placed, received or missed) is given by the enhanced log. */
data class CallLogsEntry(val callLogId: String, val phoneNumber: String, val name: String, val time: String, val callLogType: String = "")

/** The basic call log, grouped by the kind of call. */
data class CallLogs(val placed: List<CallLogsEntry>, val received: List<CallLogsEntry>, val missed: List<CallLogsEntry>)

/** The enhanced call log: one list of calls, each with its type. */
data class EnhancedCallLogs(val callLogs: List<CallLogsEntry>)
