/*
 * Wraps the PTT call-log DAO from CallLogDatabase in Rx types. Most of them both subscribe and
 * deliver on the io scheduler, so callers must switch threads themselves before touching UI.
 * Writes and lookups mostly use settings.owner as read at call or success time.
 * countOfUnseenMissedLogs and changes instead follow the owner stream and replace their query on
 * each owner emission. Each insert is followed by deleteRest with 200 for the current owner.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.flow.Flow

class PttCallLogRepo(private val db: CallLogDatabase,
                     private val settings: Settings,
                     private val rxSettingsOwner: RxSettingsOwner) {
    /**
     * doOnSuccess reads settings.owner only once the insert succeeds, and runs the cleanup before
     * observeOn hands the id downstream. A throw in the cleanup fails the Single even though the
     * row is stored.
     */
    fun add(entity: PttCallLogEntity): Single<Long> {
        return db.pttCallLogDao()
                .put(entity)
                .doOnSuccess {
                    db.pttCallLogDao().deleteRest(200, settings.owner)
                }
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    /**
     * Same cleanup as the single-row add. It runs once per batch, not once per row.
     */
    fun add(entity: List<PttCallLogEntity>): Single<List<Long>> {
        return db.pttCallLogDao()
                .put(entity)
                .doOnSuccess {
                    db.pttCallLogDao().deleteRest(200, settings.owner)
                }
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    fun update(entity: PttCallLogEntity): Single<Int> {
        return db.pttCallLogDao()
                .update(entity)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    fun update(entity: List<PttCallLogEntity>): Single<Int> {
        return db.pttCallLogDao()
                .update(entity)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    fun delete(entity: PttCallLogEntity): Completable {
        return db.pttCallLogDao()
                .delete(entity)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    fun delete(entity: List<PttCallLogEntity>): Completable {
        return db.pttCallLogDao()
                .delete(entity)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    /**
     * Only the type is passed, with no owner. deleteById and deleteAll, by contrast, both pass
     * settings.owner.
     */
    fun deleteAllByType(type: PttCallType): Completable {
        return db.pttCallLogDao()
                .deleteAllByType(type)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    fun deleteById(id: Long): Completable {
        return db.pttCallLogDao()
                .deleteById(id, settings.owner)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    fun deleteAll(): Completable {
        return db.pttCallLogDao()
                .deleteAll(settings.owner)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    fun markAllAsSeen(): Completable {
        return db.pttCallLogDao()
                .markAllAsSeen(settings.owner)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    fun getById(id: Long): Maybe<PttCallLogEntity> {
        return db.pttCallLogDao()
                .getByLocalId(id, settings.owner)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    /**
     * A one-shot Single, so the list does not update after later writes. Use changes() for a live
     * view.
     */
    fun getAllByType(type: PttCallType): Single<List<PttCallLogEntity>> {
        return db.pttCallLogDao()
                .getAllByOwnerAndType(settings.owner, type)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
    }

    /**
     * observeOn here affects only the owner emissions. Counts produced after switchMap arrive on
     * whatever thread the DAO stream emits from. Each new owner cancels the previous owner's count
     * stream.
     */
    fun countOfUnseenMissedLogs(): Flowable<Int> {
        return rxSettingsOwner.behaviorObservable
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .toFlowable(BackpressureStrategy.LATEST)
                .switchMap { owner ->
                    db.pttCallLogDao().countOfUnseenMissedLogs(owner)
                }
    }

    /**
     * No scheduler is applied, and the owner comes from the caller rather than from settings.
     */
    fun countOfUnseenMissedLogsFlow(owner: String): Flow<Int> {
        return db.pttCallLogDao().countOfUnseenMissedLogsFlow(owner)
    }

    /**
     * Same owner-switching pattern as countOfUnseenMissedLogs. LATEST keeps only the most recent
     * owner if the downstream is slow.
     */
    fun changes(): Flowable<List<PttCallLogEntity>> {
        return rxSettingsOwner.behaviorObservable
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .toFlowable(BackpressureStrategy.LATEST)
                .switchMap { owner ->
                    db.pttCallLogDao().changesBy(owner)
                }
    }
}
