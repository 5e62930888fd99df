/*
 * Deletes call_log rows by id, by call type within one owner, or for a whole owner, and trims an
 * owner's log to its newest calls. These methods run at once on the calling thread; none is
 * wrapped in Rx.
 */
package com.lanvino.common.controller.calllog.db.calllogtable

import androidx.room.Dao
import androidx.room.Query

/** Removes call log rows from the database for good. */
@Dao
abstract class DeleteDao {
    /** Keeps the owner's [keep] newest calls. */
    @Query("DELETE FROM call_log WHERE owner = :owner AND id NOT IN " +
            "(SELECT id FROM call_log WHERE owner = :owner ORDER BY date DESC, id DESC LIMIT :keep)")
    /**
     * With keep 2 and calls dated 5, 4, 4 and 1, the 5 stays along with whichever 4 has the higher
     * id. With keep 0 the subquery is empty, so every call of the owner goes.
     */
    abstract fun deleteRest(keep: Int, owner: String?)

    /**
     * Matches ids only; the owner is not checked.
     */
    @Query("DELETE FROM call_log WHERE id IN (:ids)")
    abstract fun delete(ids: List<Long>)

    @Query("DELETE FROM call_log WHERE callType IN (:callTypes) AND owner = :owner")
    abstract fun deleteByTypes(callTypes: List<CallType>, owner: String?)

    @Query("DELETE FROM call_log WHERE owner = :owner")
    abstract fun deleteAll(owner: String?)

    fun delete(id: Long) = delete(listOf(id))

    fun delete(callTypes: Array<out CallType>, owner: String?) = deleteByTypes(callTypes.toList(), owner)
}
