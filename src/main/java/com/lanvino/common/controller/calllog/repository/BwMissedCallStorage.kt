package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject

/**
 * The missed calls of the server's call log. The log has no read mark, so the start time of the
 * newest missed call read is kept in settings: later missed calls are unread.
 */
class BwMissedCallStorage(private val settings: Settings) {
    private val missedCalls = BehaviorSubject.createDefault(emptyList<CallLogEntity>())

    fun update(callLogs: List<CallLogEntity>) {
        missedCalls.onNext(callLogs.filter { it.callType == CallType.MISSED })
    }

    fun markAllRead() {
        val missed = missedCalls.value!!
        missed.maxOfOrNull { it.date }?.let { settings.set(ESetting.BroadWorksMissedCallsReadUntil, it) }
        missedCalls.onNext(missed)
    }

    fun getUnreadMissedCalls(): Flowable<List<CallLogEntity>> = missedCalls
        .map { missed ->
            val readUntil = settings.getLong(ESetting.BroadWorksMissedCallsReadUntil)
            missed.filter { it.date > readUntil }
        }
        .toFlowable(BackpressureStrategy.LATEST)

    fun getCountOfUnreadMissedCalls(): Flowable<Int> = getUnreadMissedCalls().map { it.size }
}
