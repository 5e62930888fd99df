/*
 * Sends every call-log operation to one of three CallLogApi implementations, chosen from the
 * settings: BroadWorks when it is fully enabled, else remote sync when both sync flags are on,
 * else the local database. The choice is made at construction and redone on any change to the four
 * watched settings, by destroying the current implementation and creating a new one. Each creation
 * also purges collaboration logs when collaboration is off and starts a recording cleanup, whose
 * subscriptions sit in a shared composite that destroy clears.
 */
package com.lanvino.common.controller.calllog.repository

import android.annotation.SuppressLint
import android.app.Application

import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.storage.ExternalStorage
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.rx.RxSettingsOwner

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.EnumSet
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.Flow

class CallLogRepository(private val settings: Settings,
                        private val db: CallLogDatabase,
                        private val broadWorksModule: BroadworksModule?,
                        private val rxSettingsOwner: RxSettingsOwner,
                        private val networkStateReceiver: NetworkStateReceiver,
                        private val remote: CallLogRemoteStorage,
                        private val context: Application
                        ): ISettingsObserver {

    private val TAG = "CallLogRepoManager"

    /**
     * Declared before the init block so that it already exists when create adds the cleanup
     * subscriptions to it.
     */
    private val composite = CompositeDisposable()
    /**
     * The delegating methods read this at call time, so each call goes to whichever implementation
     * is current at that moment.
     */
    private var repo: CallLogApi

    init {
        repo = create()
        attachSettingsObserver()
    }

    private fun attachSettingsObserver() {
        // Only these four settings trigger onSettingsChanged; the collaboration and auto-delete
        // settings read elsewhere are not watched, so changing them alone does not re-run the
        // purge or cleanup.
        settings.attachWeakObserver(this,
                EnumSet.of(ESetting.BroadWorksEnabled,
                        ESetting.BroadWorksEnterpriseCallLog,
                        ESetting.FeatureRemoteSync,
                        ESetting.UseCallHistoryStrettoSync))
    }

    private fun isBwOn(): Boolean {
        return broadWorksModule != null
                && broadWorksModule.isBroadworksFullEnabled()
    }

    private fun isSyncOn() =
            settings.getBool(ESetting.FeatureRemoteSync)
                    && settings.getBool(ESetting.UseCallHistoryStrettoSync)


    private fun alignDataWithSettings() {
        // Runs when either the collaboration feature flag or its switch is off; conference and
        // hosted-conference rows for the current owner are hard-deleted by id on the io scheduler.
        if (!(settings.getBool(ESetting.FeatureCollaboration) &&
                        settings.getBool(ESetting.CollaborationEnabled))) {
            Log.d(TAG, "Collaboration is off delete all collaboration history from local database.")
            db.callLogDao()
                    .getAllByCallTypes(arrayOf(CallType.CONFERENCE, CallType.CONFERENCE_HOSTED), settings.owner)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .filter { it.isNotEmpty() }
                    .subscribe({
                        // Empty results were filtered out above, so this only runs with at least
                        // one id.
                        db.hardDeleteDao().delete(it.map { logEntity -> logEntity.id })
                        Log.d(TAG, "Deleted ${it.size} collaboration logs from db.")
                    }, {
                        Log.fail(TAG, "Error occurred while deleting collaboration history", it)
                    })
                    .addTo(composite)
        }
    }

    @SuppressLint("CheckResult")
    suspend fun checkAndDeleteCallRecordingsIfNecessary() {
        // Zero disables a rule; with both at zero the database is not read.
        if (settings.getInt(ESetting.AutoDeleteRecordingsUnderS) == 0 && settings.getInt(ESetting.AutoDeleteRecordingsOlderThanD) == 0) {
            return
        }
        db.callLogDao().getAllAsBlockingList(settings.owner)
                .filter {
                    it.recordFileName.isNotEmpty()
                }
                .filter {
                    // Settings are re-read for each entry, and a recording matches if it is
                    // shorter than the seconds limit or older than the day limit. Duration is
                    // truncated to whole seconds: with a 5 s limit, 4900 ms counts as 4 s and is
                    // deleted, while 5000 ms is kept; with a 30 day limit, a call dated 31 days
                    // ago is deleted.
                    val autoDeleteRecordingsUnderS = settings.getInt(ESetting.AutoDeleteRecordingsUnderS)
                    val autoDeleteRecordingsOlderThanD = settings.getInt(ESetting.AutoDeleteRecordingsOlderThanD)
                    (autoDeleteRecordingsUnderS != 0 && RecordingUtils.getDurationMillis(context, it.recordFileName) / 1000 < autoDeleteRecordingsUnderS)
                            || (autoDeleteRecordingsOlderThanD != 0 && it.date + TimeUnit.DAYS.toMillis(autoDeleteRecordingsOlderThanD.toLong()) < System.currentTimeMillis())
                }
                .forEach {
                    // If the file cannot be found, nothing is deleted and the row keeps its file
                    // name.
                    if (ExternalStorage.getFile(context, it.recordFileName) != null) {
                        ExternalStorage.deleteFile(context, it.recordFileName)
                        db.callLogDao().setRecordFileName(it.id, "")
                    }
                }
    }

    @SuppressLint("CheckResult")
    private fun deleteCallRecordingsIfNecessary() {
        if (settings.getInt(ESetting.AutoDeleteRecordingsUnderS) == 0 && settings.getInt(ESetting.AutoDeleteRecordingsOlderThanD) == 0) {
            return
        }
        Log.d(TAG, "Start call recordings cleanup task")

        db.callLogDao().getAll(settings.owner)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .flatMapObservable {
                    Observable.fromIterable(it)
                }
                .filter {
                    it.recordFileName.isNotEmpty()
                }
                .filter {
                    val autoDeleteRecordingsUnderS = settings.getInt(ESetting.AutoDeleteRecordingsUnderS)
                    val autoDeleteRecordingsOlderThanD = settings.getInt(ESetting.AutoDeleteRecordingsOlderThanD)
                    (autoDeleteRecordingsUnderS != 0 && RecordingUtils.getDurationMillis(context, it.recordFileName) / 1000 < autoDeleteRecordingsUnderS)
                            || (autoDeleteRecordingsOlderThanD != 0 && it.date + TimeUnit.DAYS.toMillis(autoDeleteRecordingsOlderThanD.toLong()) < System.currentTimeMillis())
                }
                .flatMapSingle {
                    // Unlike the suspend version, the file is deleted without checking that it
                    // exists; the stored name is then cleared and the id emitted for logging. An
                    // error from any entity ends the stream, leaving later entities unprocessed.
                    ExternalStorage.deleteFile(context, it.recordFileName)
                    db.callLogDao().updateRecordFileName(it.id, "").map { _ -> it.id }
                }
                .subscribe({
                    Log.d(TAG, "Deleted call recording for entity with id: $it")
                }, {
                    Log.fail(TAG, "Error occurred while deleting collaboration history", it)
                }).addTo(composite)
    }

    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        // The changed set is not inspected: any watched change rebuilds the implementation, which
        // re-runs the purge and the recording cleanup.
        repo.destroy()
        repo = create()
    }

    private fun create(): CallLogApi {
        Log.d(TAG, "Creating repo instance")
        val impl = when {
            // BroadWorks takes precedence over remote sync; the non-null assertion relies on
            // isBwOn having already checked broadWorksModule.
            isBwOn() ->
                BwCallLogDao(settings, networkStateReceiver, broadWorksModule!!)
            isSyncOn() ->
                RemoteSyncRepoImpl(db, remote, settings, rxSettingsOwner)
            else ->
                LocalDbRepoImpl(db.callLogDao(), db.hardDeleteDao(), settings, rxSettingsOwner)
        }
        alignDataWithSettings()
        deleteCallRecordingsIfNecessary()
        Log.d(TAG, "${impl::class.java.name} repo impl created")
        return impl
    }

    fun put(entity: CallLogEntity) = repo.put(entity)

    fun put(entities: List<CallLogEntity>) = repo.put(entities)

    fun updateRecordFileName(id: Long, fileName: String): Single<Int> = repo.updateRecordFileName(id, fileName)

    fun get(id: Long): Maybe<CallLogEntity> = repo.get(id)

    fun getLast(callType: CallType): Maybe<CallLogEntity> = repo.getLast(callType)

    fun getAll() = repo.getAll()

    /**
     * Waits one second before delegating; because repo is read inside flatMap, the implementation
     * current when the delay ends handles the delete.
     */
    fun delete(entities: List<CallLogEntity>): Single<Unit> =
            Single.just(Unit)
                    .delay(1, TimeUnit.SECONDS)
                    .flatMap { repo.delete(entities) }

    fun delete(entity: CallLogEntity) = repo.delete(entity)

    fun delete(vararg callTypes: CallType) = repo.delete(*callTypes)

    fun deleteAll() = repo.deleteAll()

    fun markAllRead() = repo.markAllRead()

    fun getCountOfUnreadMissedCalls(): Flowable<Int> = repo.getCountOfUnreadMissedCalls()

    fun getCountOfUnreadMissedCallsFlow(owner: String): Flow<Int> = repo.getCountOfUnreadMissedCallsFlow(owner)

    fun getUnreadMissedCalls() = repo.getUnreadMissedCalls()

    fun getCount(): Single<Int> = repo.getCount()

    fun destroy() {
        // clear disposes pending cleanup subscriptions but leaves the composite usable, and the
        // current implementation is then released.
        composite.clear()
        repo.destroy()
    }
}
