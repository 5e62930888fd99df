/*
 * Declares the call-log operations every backend must provide, using RxJava types for one-shot
 * writes, lookups and counts, Flowable streams for the full list and unread missed calls, and a
 * coroutine Flow variant of the unread count.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

import kotlinx.coroutines.flow.Flow

interface CallLogApi {
    fun put(entity: CallLogEntity): Single<Long>
    fun put(entities: List<CallLogEntity>): Single<List<Long>>
    fun updateRecordFileName(id: Long, fileName: String): Single<Int>
    fun get(id: Long): Maybe<CallLogEntity>
    fun getLast(callType: CallType): Maybe<CallLogEntity>
    fun getAll(): Flowable<List<CallLogEntity>>
    fun delete(vararg callTypes: CallType): Single<Unit>
    fun delete(entities: List<CallLogEntity>): Single<Unit>
    fun delete(entity: CallLogEntity): Single<Unit>
    fun getCount(): Single<Int>
    fun getCountOfUnreadMissedCalls(): Flowable<Int>
    fun getCountOfUnreadMissedCallsFlow(owner: String): Flow<Int>
    fun getUnreadMissedCalls(): Flowable<List<CallLogEntity>>
    fun deleteAll(): Single<Unit>
    fun markAllRead(): Completable
    /**
     * CallLogRepository calls this before it replaces or discards the implementation.
     */
    fun destroy()
}
