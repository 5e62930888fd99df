/*
 * Room generates the SQL for the abstract methods. The concrete ones wrap each blocking call in a
 * Single, Maybe or Completable that runs it on subscription, or turn a Room Flow into a Flowable.
 * Every read filters by owner, while inserts take the owner from the entity. Flow queries emit
 * again whenever the call_log table changes.
 */
package com.lanvino.common.controller.calllog.db.calllogtable

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.lanvino.common.controller.calllog.db.asFlowable
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import kotlinx.coroutines.flow.Flow

/** The call log table, each query for one owner; Room's blocking calls are wrapped in Rx here. */
@Dao
abstract class CallLogBaseDao {
    @Insert
    abstract fun insert(entity: CallLogEntity): Long

    @Insert
    abstract fun insertAll(entities: List<CallLogEntity>): List<Long>

    /**
     * Updates by id alone, with no owner check, and returns the number of rows changed, which is 0
     * for an unknown id.
     */
    @Query("UPDATE call_log SET recordFileName = :fileName WHERE id = :id")
    abstract fun setRecordFileName(id: Long, fileName: String): Int

    /**
     * Returns null when the id belongs to another owner. A null owner matches no row, because SQL
     * equality with NULL is never true.
     */
    @Query("SELECT * FROM call_log WHERE id = :id AND owner = :owner")
    abstract fun find(id: Long, owner: String?): CallLogEntity?

    @Query("SELECT * FROM call_log WHERE callType = :callType AND owner = :owner ORDER BY date DESC LIMIT 1")
    abstract fun findLast(callType: CallType, owner: String?): CallLogEntity?

    @Query("SELECT COUNT(*) FROM call_log WHERE owner = :owner")
    abstract fun count(owner: String?): Int

    /**
     * Marks every call of the owner read, of any type, and returns the row count.
     */
    @Query("UPDATE call_log SET read = :read WHERE owner = :owner")
    abstract fun setRead(read: Boolean, owner: String?): Int

    @Query("SELECT * FROM call_log WHERE owner = :owner ORDER BY date DESC")
    abstract fun getAllAsBlockingList(owner: String?): List<CallLogEntity>

    /**
     * Room expands the list into the IN clause; the result has no set order.
     */
    @Query("SELECT * FROM call_log WHERE callType IN (:callTypes) AND owner = :owner")
    abstract fun findAllByCallTypes(callTypes: List<CallType>, owner: String?): List<CallLogEntity>

    @Query("SELECT * FROM call_log WHERE owner = :owner ORDER BY date DESC")
    abstract fun changes(owner: String?): Flow<List<CallLogEntity>>

    /**
     * The wrappers below ask only for missed calls.
     */
    @Query("SELECT * FROM call_log WHERE callType = :callType AND NOT read AND owner = :owner ORDER BY date DESC")
    abstract fun unreadChanges(callType: CallType, owner: String?): Flow<List<CallLogEntity>>

    @Query("SELECT COUNT(*) FROM call_log WHERE callType = :callType AND NOT read AND owner = :owner")
    abstract fun countOfUnreadChanges(callType: CallType, owner: String?): Flow<Int>

    /**
     * insert runs on the subscribing thread, and nothing is inserted before subscription.
     */
    fun put(entity: CallLogEntity): Single<Long> = Single.fromCallable { insert(entity) }

    fun put(entities: List<CallLogEntity>): Single<List<Long>> = Single.fromCallable { insertAll(entities) }

    fun updateRecordFileName(id: Long, fileName: String): Single<Int> =
        Single.fromCallable { setRecordFileName(id, fileName) }

    /**
     * Completes empty, rather than with an error, when find returns null.
     */
    fun get(id: Long, owner: String?): Maybe<CallLogEntity> = Maybe.fromCallable { find(id, owner) }

    fun getLast(callType: CallType, owner: String?): Maybe<CallLogEntity> = Maybe.fromCallable { findLast(callType, owner) }

    fun getCount(owner: String?): Single<Int> = Single.fromCallable { count(owner) }

    /**
     * The row count from setRead is discarded.
     */
    fun markAllRead(owner: String?): Completable = Completable.fromCallable { setRead(true, owner) }

    fun getAll(owner: String?): Single<List<CallLogEntity>> = Single.fromCallable { getAllAsBlockingList(owner) }

    /**
     * Copies the array into a list for Room's IN expansion.
     */
    fun getAllByCallTypes(callTypes: Array<CallType>, owner: String?): Single<List<CallLogEntity>> =
        Single.fromCallable { findAllByCallTypes(callTypes.toList(), owner) }

    /**
     * Emits the owner's whole list again on each table change, newest first.
     */
    fun callLogChanges(owner: String?): Flowable<List<CallLogEntity>> = changes(owner).asFlowable()

    fun countOfUnreadMissedCallsChangesFlow(owner: String?): Flow<Int> = countOfUnreadChanges(CallType.MISSED, owner)

    /**
     * The same count as the Flow version, as a Flowable for Rx callers.
     */
    fun countOfUnreadMissedCallsChanges(owner: String?): Flowable<Int> = countOfUnreadMissedCallsChangesFlow(owner).asFlowable()

    /** The unread missed calls themselves. */
    fun countUnreadMissedCallsChanges(owner: String?): Flowable<List<CallLogEntity>> =
        unreadChanges(CallType.MISSED, owner).asFlowable()
}
