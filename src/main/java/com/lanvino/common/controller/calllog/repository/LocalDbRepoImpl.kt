/*
 * Stores and reads call-log rows through two DAOs, and every method that returns an Rx type
 * subscribes on the io scheduler. Most owner-scoped calls take settings.owner once, when the
 * method runs. getAll and getUnreadMissedCalls instead follow the owner stream and re-query on
 * each emission. Both put overloads run deleteDao.deleteRest with 200 and the current owner after
 * a successful insert.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.calllogtable.DeleteDao
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.flow.Flow

/**
 * Open, with protected DAOs and settings, so subclasses can reuse them.
 */
open class LocalDbRepoImpl(protected val baseDao: CallLogBaseDao,
                           protected val deleteDao: DeleteDao,
                           protected val settings: Settings,
                           protected val rxSettingsOwner: RxSettingsOwner) : CallLogApi {
    /**
     * The cleanup runs only after the insert succeeds. map { result } re-emits the value from
     * baseDao.put rather than deleteRest's return. If the cleanup throws, the Single fails even
     * though the row was already written.
     */
    override fun put(entity: CallLogEntity): Single<Long> {
        return baseDao
                .put(entity)
                .flatMap { result -> Single.fromCallable { deleteDao.deleteRest(200, settings.owner) }
                        .map { result } }
                .subscribeOn(Schedulers.io())
    }

    /**
     * doOnSuccess runs the cleanup before the list reaches the subscriber. An exception there
     * turns the success into onError.
     */
    override fun put(entities: List<CallLogEntity>): Single<List<Long>> {
       return baseDao.put(entities)
               .doOnSuccess {
                   deleteDao.deleteRest(200, settings.owner)
               }
               .subscribeOn(Schedulers.io())
    }
    override fun updateRecordFileName(id: Long, fileName: String): Single<Int> {
        return baseDao.updateRecordFileName(id, fileName = fileName)
                .subscribeOn(Schedulers.io())
    }
    /**
     * settings.owner is read here, at call time, so a later owner change does not affect this
     * Maybe.
     */
    override fun get(id: Long): Maybe<CallLogEntity> {
        return baseDao.get(id, settings.owner).subscribeOn(Schedulers.io())
    }

    override fun getLast(callType: CallType): Maybe<CallLogEntity> {
        return baseDao.getLast(callType, settings.owner).subscribeOn(Schedulers.io())
    }

    /**
     * switchMap drops the previous owner's query stream when a new owner arrives, so one stream
     * never mixes owners. LATEST keeps only the newest owner if the consumer lags.
     */
    override fun getAll(): Flowable<List<CallLogEntity>> {
        return this.rxSettingsOwner.behaviorObservable.toFlowable(BackpressureStrategy.LATEST)
                .switchMap{ owner -> baseDao.callLogChanges(owner) }
                .subscribeOn(Schedulers.io())
    }

    override fun delete(entities: List<CallLogEntity>): Single<Unit> {
        return Single.fromCallable {
            deleteDao.delete(entities.map { it.id })
        }.subscribeOn(Schedulers.io())
    }

    override fun delete(entity: CallLogEntity): Single<Unit> {
        return Single.fromCallable { deleteDao.delete(entity.id) }.subscribeOn(Schedulers.io())
    }

    override fun delete(vararg callTypes: CallType): Single<Unit> {
        return Single.fromCallable { deleteDao.delete(callTypes, settings.owner) }.subscribeOn(Schedulers.io())
    }

    override fun deleteAll(): Single<Unit> {
        return Single.fromCallable { deleteDao.deleteAll(settings.owner) }.subscribeOn(Schedulers.io())
    }

    override fun markAllRead(): Completable {
        return baseDao.markAllRead(settings.owner).subscribeOn(Schedulers.io())
    }

    override fun getCountOfUnreadMissedCalls(): Flowable<Int> {
        return baseDao.countOfUnreadMissedCallsChanges(settings.owner).subscribeOn(Schedulers.io())
    }

    /**
     * The caller supplies the owner and no scheduler is applied here. The Rx variant instead binds
     * settings.owner at call time.
     */
    override fun getCountOfUnreadMissedCallsFlow(owner: String): Flow<Int> {
        return baseDao.countOfUnreadMissedCallsChangesFlow(owner)
    }

    /**
     * distinctUntilChanged skips a list that equals the previous one, for example after a table
     * write that leaves the unread missed set unchanged.
     */
    override fun getUnreadMissedCalls(): Flowable<List<CallLogEntity>> {
        return this.rxSettingsOwner.behaviorObservable.toFlowable(BackpressureStrategy.LATEST)
                .switchMap { owner -> baseDao.countUnreadMissedCallsChanges(owner) }
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io())
    }

    override fun destroy() {

    }

    override fun getCount(): Single<Int> {
        return baseDao.getCount(settings.owner).subscribeOn(Schedulers.io())
    }
}
