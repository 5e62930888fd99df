/*
 * Reads and writes the ptt_call_log table. Most queries are limited to one owner, and the Rx
 * wrappers delay each blocking Room call until subscription. Flow queries emit again whenever the
 * table changes and are bridged to Flowable for Rx callers. Rows can be updated or deleted by
 * passing entities as well as by query.
 */
package com.lanvino.common.controller.calllog.db.pttcalllogtable

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.lanvino.common.controller.calllog.db.asFlowable
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import kotlinx.coroutines.flow.Flow

/** The push-to-talk call log table; Room's blocking calls are wrapped in Rx here. */
@Dao
abstract class PttCallLogDao {
    @Insert
    abstract fun insert(entity: PttCallLogEntity): Long

    @Insert
    abstract fun insertAll(entities: List<PttCallLogEntity>): List<Long>

    /**
     * Matches rows by primary key and returns the number updated; an entity not in the table
     * counts 0.
     */
    @Update
    abstract fun updateAll(entities: List<PttCallLogEntity>): Int

    /**
     * Also matches by primary key and returns how many rows went.
     */
    @Delete
    abstract fun deleteEntities(entities: List<PttCallLogEntity>): Int

    /** Keeps the owner's [keep] newest calls. */
    @Query("DELETE FROM ptt_call_log WHERE owner = :owner AND id NOT IN " +
            "(SELECT id FROM ptt_call_log WHERE owner = :owner ORDER BY date DESC, id DESC LIMIT :keep)")
    /**
     * For example, with keep 50 and 60 calls, the 10 oldest go. Among calls with the same date,
     * the higher id is kept first.
     */
    abstract fun deleteRest(keep: Int, owner: String?): Int

    /**
     * Deletes that type for every owner, not only one.
     */
    @Query("DELETE FROM ptt_call_log WHERE type = :type")
    abstract fun deleteByType(type: PttCallType): Int

    /**
     * Returns 0 when the id belongs to another owner.
     */
    @Query("DELETE FROM ptt_call_log WHERE id = :id AND owner = :owner")
    abstract fun deleteByIdNow(id: Long, owner: String?): Int

    @Query("DELETE FROM ptt_call_log WHERE owner = :owner")
    abstract fun deleteAllNow(owner: String?): Int

    /**
     * Marks every call of the owner seen, of any type.
     */
    @Query("UPDATE ptt_call_log SET seen = :seen WHERE owner = :owner")
    abstract fun setSeen(seen: Boolean, owner: String?): Int

    @Query("SELECT * FROM ptt_call_log WHERE id = :id AND owner = :owner")
    abstract fun find(id: Long, owner: String?): PttCallLogEntity?

    @Query("SELECT * FROM ptt_call_log WHERE owner = :owner AND type = :type ORDER BY date DESC")
    abstract fun findAll(owner: String?, type: PttCallType): List<PttCallLogEntity>

    /**
     * owner is non-null here, unlike in most methods of this DAO, so Kotlin callers cannot pass
     * null.
     */
    @Query("SELECT COUNT(*) FROM ptt_call_log WHERE type = :type AND NOT seen AND owner = :owner")
    abstract fun countOfUnseen(type: PttCallType, owner: String): Flow<Int>

    @Query("SELECT * FROM ptt_call_log WHERE owner = :owner ORDER BY date DESC")
    abstract fun changes(owner: String): Flow<List<PttCallLogEntity>>

    fun put(entity: PttCallLogEntity): Single<Long> = Single.fromCallable { insert(entity) }

    fun put(entities: List<PttCallLogEntity>): Single<List<Long>> = Single.fromCallable { insertAll(entities) }

    /**
     * Delegates to the list form, so both forms go through updateAll.
     */
    fun update(entity: PttCallLogEntity): Single<Int> = update(listOf(entity))

    fun update(entities: List<PttCallLogEntity>): Single<Int> = Single.fromCallable { updateAll(entities) }

    fun delete(entity: PttCallLogEntity): Completable = delete(listOf(entity))

    /**
     * The count of deleted rows is discarded.
     */
    fun delete(entities: List<PttCallLogEntity>): Completable = Completable.fromCallable { deleteEntities(entities) }

    fun deleteAllByType(type: PttCallType): Completable = Completable.fromCallable { deleteByType(type) }

    /**
     * Deletes nothing when the id belongs to another owner.
     */
    fun deleteById(id: Long, owner: String?): Completable = Completable.fromCallable { deleteByIdNow(id, owner) }

    fun deleteAll(owner: String?): Completable = Completable.fromCallable { deleteAllNow(owner) }

    fun markAllAsSeen(owner: String?): Completable = Completable.fromCallable { setSeen(true, owner) }

    /**
     * Completes empty when no row matches both id and owner.
     */
    fun getByLocalId(id: Long, owner: String?): Maybe<PttCallLogEntity> = Maybe.fromCallable { find(id, owner) }

    fun getAllByOwnerAndType(owner: String?, type: PttCallType): Single<List<PttCallLogEntity>> =
        Single.fromCallable { findAll(owner, type) }

    fun countOfUnseenMissedLogsFlow(owner: String): Flow<Int> = countOfUnseen(PttCallType.MISSED, owner)

    /**
     * Counts unseen missed PTT calls, emitting again on each table change.
     */
    fun countOfUnseenMissedLogs(owner: String): Flowable<Int> = countOfUnseenMissedLogsFlow(owner).asFlowable()

    fun changesBy(owner: String): Flowable<List<PttCallLogEntity>> = changes(owner).asFlowable()
}
