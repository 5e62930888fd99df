/*
 * Keeps a BroadWorks call log in memory, fills it from the XSI server and serves it as Rx streams
 * through the CallLogApi interface. Calls to put or getAll start a server load. Its result
 * replaces the in-memory map, is saved as JSON in settings and is pushed through one shared
 * subject to every getAll subscriber. Deletes change the map and notify subscribers first, then
 * ask the server to delete, and reload from the server if that fails. Loads are throttled: within
 * 1.5 s of building a load observable, the same observable is handed out again.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.util.Log
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion
import com.google.gson.Gson

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.asFlow

/**
 * Implements CallLogApi against BroadWorks. Settings supply the server address, the persisted
 * history and the missed-call state; the network receiver is checked before each load; the module
 * supplies the account and which services are supported.
 */
class BwCallLogDao(private val settings: Settings, private val networkStateReceiver: NetworkStateReceiver, private val broadWorksModule: BroadworksModule) : CallLogApi {

    companion object {
        private const val TAG = "BwCallLogDao"
    }

    /**
     * Set for 1.5 s after a load observable is built. While it is set,
     * loadDataFromServerObservable returns observable instead of building a new one.
     */
    private var job: Job? = null

    /**
     * Which XSI call log API the last load used. Server deletes pick the matching call, and NONE
     * makes a delete only log a warning.
     */
    private enum class ServiceApi { NONE, BASIC, ENHANCED }

    /**
     * The load observable most recently built, handed out again while job is set.
     */
    private var observable: Observable<List<CallLogEntity>>? = null
    /**
     * Subscription of the most recent triggered load. Each new trigger disposes it first, so only
     * the newest load publishes its result.
     */
    private var mLoadDataFromServerDisposable: Disposable? = null
    private var mCurrentServiceApi = ServiceApi.NONE
    /**
     * Keyed by entity id. It is a concurrent map because loads and deletes on io threads replace
     * or shrink it while other callers read it.
     */
    private val mAllDataMap: MutableMap<Long, CallLogEntity> = ConcurrentHashMap()
    /**
     * toSerialized lets loads and deletes on several io threads call onNext at the same time. The
     * subject keeps no past value.
     */
    private val mGetAllSubject = PublishSubject.create<List<CallLogEntity>>().toSerialized()
    private val mGetAllFlowable = mGetAllSubject.toFlowable(BackpressureStrategy.LATEST)
    /**
     * Holds the pending server delete subscriptions. deleteAll clears it before starting its own
     * delete.
     */
    private val mDeleteDataFromServerDisposable = CompositeDisposable()
    private val mMissedCallStorage = BwMissedCallStorage(settings)

    // region Service native methods

    override fun put(entities: List<CallLogEntity>): Single<List<Long>> {
        // The given entities are not stored. A put only starts a fresh server load in the
        // background, and the Single always reports the id list [0].
        mLoadDataFromServerDisposable?.dispose()
        mLoadDataFromServerDisposable = loadDataFromServerObservable()
            .subscribeOn(Schedulers.io())
            .subscribe({
                mGetAllSubject.onNext(it)
            }, {
                Log.fail(TAG, "Load data from server error", it)
            }, {
                Log.i(TAG, "Load data from server complete")
            })
        return Single.just(listOf(0L))
    }

    /**
     * Same as the list put: it starts a reload and always reports id 0, whatever the entity.
     */
    override fun put(entity: CallLogEntity): Single<Long> {
        mLoadDataFromServerDisposable?.dispose()
        mLoadDataFromServerDisposable = loadDataFromServerObservable()
            .subscribeOn(Schedulers.io())
            .subscribe({
                mGetAllSubject.onNext(it)
            }, {
                Log.fail(TAG, "Load data from server error", it)
            }, {
                Log.i(TAG, "Load data from server complete")
            })
        return Single.just(0L)
    }

    /**
     * Stores nothing and always reports 0 rows changed.
     */
    override fun updateRecordFileName(id: Long, fileName: String): Single<Int> {
        return Single.just(0)
    }

    override fun get(id: Long): Maybe<CallLogEntity> {
        // The map is read at subscription time. If the id is absent, the callable returns null and
        // the Maybe completes empty.
        return Maybe.fromCallable {
            mAllDataMap[id]
        }
    }

    override fun getLast(callType: CallType): Maybe<CallLogEntity> {
        return Maybe.fromCallable {
            // The list is sorted by id in descending order, so the match is the highest id of that
            // type. For example, ids 7, 5 and 3 with the type at 5 and 3 give 5.
            toSortedList(mAllDataMap).firstOrNull { it.callType == callType }
        }
    }

    override fun getAll(): Flowable<List<CallLogEntity>> {
        // Unlike put, a load error here is passed to the subject as onError. That terminates the
        // shared subject, so later getAll subscribers get no further lists from it.
        mLoadDataFromServerDisposable?.dispose()
        mLoadDataFromServerDisposable = loadDataFromServerObservable()
            .subscribeOn(Schedulers.io())
            .subscribe({ mGetAllSubject.onNext(it) }, { mGetAllSubject.onError(it) })
        // The subject does not replay, so each new subscriber, once attached, is first sent the current map;
        // LATEST keeps only the newest list when the consumer falls behind.
        return mGetAllFlowable.mergeWith(Flowable.fromCallable { toSortedList(mAllDataMap) }).subscribeOn(Schedulers.io())
    }

    override fun delete(entities: List<CallLogEntity>): Single<Unit> {
        // Entries are removed locally first, so subscribers see the shorter list before the server
        // answers.
        entities.forEach {
            mAllDataMap.remove(it.id)
        }
        val list = toSortedList(mAllDataMap)
        mMissedCallStorage.update(list)
        mGetAllSubject.onNext(list)
        // Server deletes still pending from an earlier call go on.
        entities.forEach {
            // Each entity gets its own server call, keyed by its externalId and its call type
            // ordinal. If that call fails, a server reload replaces the locally edited list.
            mDeleteDataFromServerDisposable += deleteDataFromServerObservable(it.externalId, it.callType.ordinal)
                .subscribeOn(Schedulers.io())
                .onErrorResumeNext(loadDataFromServerObservable())
                .subscribe({
                    mGetAllSubject.onNext(it)
                }, {
                    Log.fail(TAG, "Delete data error", it)
                })
        }
        return Single.just(Unit)
    }

    override fun delete(vararg callTypes: CallType): Single<Unit> {
        // Keeps only entries whose type is not listed. The map is then rebuilt in place with clear
        // and putAll, since the filter returns a copy.
        mAllDataMap.filter { !callTypes.contains(it.value.callType) }.apply {
            mAllDataMap.clear()
            mAllDataMap.putAll(this)
        }
        val list = toSortedList(mAllDataMap)
        mMissedCallStorage.update(list)
        mGetAllSubject.onNext(list)
        // One server delete per call type, sent with an empty id so the call type ordinal alone
        // selects what to delete.
        callTypes.forEach { callType ->
            mDeleteDataFromServerDisposable += deleteDataFromServerObservable(callStatus = callType.ordinal)
                .subscribeOn(Schedulers.io())
                .onErrorResumeNext(loadDataFromServerObservable())
                .subscribe({
                    mGetAllSubject.onNext(it)
                }, {
                    Log.fail(TAG, "Delete data by $it error", it)
                })
        }
        return Single.just(Unit)
    }

    override fun delete(entity: CallLogEntity): Single<Unit> {
        // The Single returned by the list delete is not subscribed. All of that method's work,
        // local and server, has already started inside the call.
        delete(arrayListOf(entity))
        return Single.just(Unit)
    }

    override fun deleteAll(): Single<Unit> {
        mAllDataMap.clear()
        val list = toSortedList(mAllDataMap)
        mMissedCallStorage.update(list)
        mGetAllSubject.onNext(list)
        // Cancels the subscriptions of earlier pending deletes, so their lists are not published
        // after the wipe.
        mDeleteDataFromServerDisposable.clear()
        // Uses both defaults, an empty id and status -1, which are passed to the server call as
        // they are.
        mDeleteDataFromServerDisposable += deleteDataFromServerObservable()
            .subscribeOn(Schedulers.io())
            .onErrorResumeNext(loadDataFromServerObservable())
            .subscribe({
                mGetAllSubject.onNext(it)
            }, {
                Log.fail(TAG, "Delete all data error", it)
            })
        return Single.just(Unit)
    }

    override fun markAllRead(): Completable {
        // The missed-call storage is marked read only when the Completable is subscribed.
        return Completable.fromCallable {
            mMissedCallStorage.markAllRead()
        }
    }

    override fun getCount(): Single<Int> {
        // The size is read when getCount is called, not when the Single is subscribed.
        return Single.just(mAllDataMap.size)
    }

    override fun destroy() {
        // clear, unlike dispose, leaves the composite usable if deletes are started again. The 1.5
        // s job coroutine is not cancelled here.
        mDeleteDataFromServerDisposable.clear()
        mLoadDataFromServerDisposable?.dispose()
        mAllDataMap.clear()
    }

    // endregion Service native methods

    // region Feature specific methods

    override fun getUnreadMissedCalls(): Flowable<List<CallLogEntity>> {
        return mMissedCallStorage.getUnreadMissedCalls()
    }

    override fun getCountOfUnreadMissedCalls(): Flowable<Int> {
        return mMissedCallStorage.getCountOfUnreadMissedCalls()
    }

    override fun getCountOfUnreadMissedCallsFlow(owner: String): Flow<Int> {
        // Turns the Rx unread count stream into a coroutine Flow. The owner argument does not
        // affect the result.
        return mMissedCallStorage.getCountOfUnreadMissedCalls().asFlow()
    }

    // endregion Feature specific methods

    // region Private custom methods

    private fun writeCallLogsToSettings(callLogs: List<CallLogEntity>) {
        // The whole list is written as one JSON string into a single setting, replacing what was
        // saved before.
        val jsonString = Gson().toJson(callLogs)
        settings.set(ESetting.BroadWorksCallLogsHistory, jsonString)
    }

    private fun readCallLogsFromSettings(): List<CallLogEntity> {
        val jsonString = settings.getStr(ESetting.BroadWorksCallLogsHistory)
        // If anything throws while reading or parsing the saved history, an empty list is
        // returned.
        return try {
            Gson().fromJson(jsonString, Array<CallLogEntity>::class.java).asList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** The in-memory list if it has entries, otherwise the history last persisted to settings. */
    private fun heldCallLogs(): List<CallLogEntity> = if (mAllDataMap.isNotEmpty()) toSortedList(mAllDataMap) else readCallLogsFromSettings()

    // The BroadWorks module's reload and a screen's getAll may ask at once: job and observable are set together.
    @Synchronized
    private fun loadDataFromServerObservable(): Observable<List<CallLogEntity>> {
        // Reuse the last observable while a load started within the past 1.5 s
        if (job != null) {
            // observable is assigned in this same synchronized method right after job is set, so
            // it is non-null whenever job is.
            return observable!!
        }
        // The coroutine runs in GlobalScope, so clearing job after 1.5 s does not depend on this
        // object's lifetime.
        job = GlobalScope.launch { delay(1500); job = null }
        // fromCallable is cold: each subscriber to this observable, including one to a reused
        // copy, runs the whole fetch again.
        return Observable.fromCallable<List<CallLogEntity>> {
            val entityList = mutableListOf<CallLogEntity>()
            if (!networkStateReceiver.activeNetworkEvent.hasNetwork) {
                // Offline, the held history is returned. Neither the missed-call storage nor the
                // saved setting is updated.
                return@fromCallable heldCallLogs()
            }
            // Only full BroadWorks mode with a non-empty service list contacts the server.
            if (broadWorksModule.isBroadworksFullEnabled() && broadWorksModule.availableServicesManagement.isNullOrEmpty().not()) {
                // True means the fetched result must not replace the map, so the held history is
                // served instead.
                var skipInsert: Boolean
                try {
                    // A missing account or credential throws here. The outer catch then sets
                    // skipInsert, and the held history is served.
                    val bwAccount = broadWorksModule.getBWAccount()!!
                    val userName = bwAccount.getStr(EAccountSetting.BwUserName)!!
                    val password = bwAccount.getStr(EAccountSetting.BwPassword)!!
                    val server = settings.getStr(ESetting.BroadWorksXsiServer)!!
                    var xsiCallLogs = mapOf<Long, CallLogEntity>()
                    skipInsert = false
                    val isEnhancedCallLogSupported = broadWorksModule.isServiceSupported("Enhanced Call Logs")
                    val isBasicCallLogSupported = broadWorksModule.isServiceSupported("Basic Call Logs")
                    Log.d(TAG, "loadDataFromServerObservable call logs type isBasic: $isBasicCallLogSupported, isEnchanted: $isEnhancedCallLogSupported")
                    when {
                        // With both services supported, Enhanced is tried first. If the Basic
                        // fallback also throws, the outer catch handles it.
                        isEnhancedCallLogSupported && isBasicCallLogSupported -> {
                            try {
                                xsiCallLogs = BroadWorksObjectConversion.toCallLogEntityMap(BroadWorksConnectionManager.loadEnhancedCallLogs(userName, password, server), bwAccount)
                                mCurrentServiceApi = ServiceApi.ENHANCED
                            } catch (e: Exception) {
                                Log.w(TAG, "Load Enhanced call logs failed [${e.message}], try to switch to Basic call logs")
                                val receivedCallLog = BroadWorksConnectionManager.loadBasicCallLogs(userName, password, server)
                                xsiCallLogs = BroadWorksObjectConversion.toCallLogEntityMap(receivedCallLog, bwAccount)
                                // A null Basic response keeps the previous map. An Enhanced
                                // response has no such check and always replaces it.
                                skipInsert = receivedCallLog == null
                                mCurrentServiceApi = ServiceApi.BASIC
                            }
                        }
                        isEnhancedCallLogSupported -> {
                            xsiCallLogs = BroadWorksObjectConversion.toCallLogEntityMap(BroadWorksConnectionManager.loadEnhancedCallLogs(userName, password, server), bwAccount)
                            mCurrentServiceApi = ServiceApi.ENHANCED
                        }
                        isBasicCallLogSupported -> {
                            val receivedCallLog = BroadWorksConnectionManager.loadBasicCallLogs(userName, password, server)
                            xsiCallLogs = BroadWorksObjectConversion.toCallLogEntityMap(receivedCallLog, bwAccount)
                            skipInsert = receivedCallLog == null
                            mCurrentServiceApi = ServiceApi.BASIC
                        }
                        else -> {
                            mCurrentServiceApi = ServiceApi.NONE
                            // Without a call log service, an empty log is persisted and served.
                            writeCallLogsToSettings(entityList)
                            return@fromCallable entityList
                        }
                    }
                    if (!skipInsert) {
                        // The map is replaced as a whole, so entries gone from the server also
                        // disappear locally.
                        mAllDataMap.clear()
                        mAllDataMap.putAll(xsiCallLogs)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "ERROR", e)
                    mCurrentServiceApi = ServiceApi.NONE
                    skipInsert = true
                }
                // When the fetch failed or its Basic log is missing, the history held before it is
                // kept and served, as when offline.
                if (!skipInsert) {
                    entityList += toSortedList(mAllDataMap)
                    mMissedCallStorage.update(entityList)
                    writeCallLogsToSettings(entityList)
                } else {
                    return@fromCallable heldCallLogs()
                }
                Log.d(TAG, "loadDataFromServerObservable skip insert: $skipInsert, sorted list size: ${entityList.size}, mAllDataMap size: ${mAllDataMap.size}")
            } else if (broadWorksModule.isBroadworksFullEnabled()) {
                // Full mode with no service list yet: the held history is served without asking
                // the server.
                return@fromCallable heldCallLogs()
            }
            // After a stored fetch this holds the new sorted list. When full BroadWorks mode is
            // off it is still empty, so subscribers get an empty log.
            return@fromCallable entityList
        }.apply {
            observable = this
        }
    }

    /**
     * The defaults give three uses: an empty id with status -1 for deleteAll, an empty id with a
     * status for a type delete, and both set for one entry.
     */
    private fun deleteDataFromServerObservable(bwCallLogId: String = "", callStatus: Int = -1): Observable<List<CallLogEntity>> {
        return Observable.fromCallable {
            if (broadWorksModule.isBroadworksFullEnabled()) {
                try {
                    val bwAccount = broadWorksModule.getBWAccount()!!
                    val userName = bwAccount.getStr(EAccountSetting.BwUserName)!!
                    val password = bwAccount.getStr(EAccountSetting.BwPassword)!!
                    val server = settings.getStr(ESetting.BroadWorksXsiServer)!!
                    // The API recorded by the last load decides the call. Before any successful
                    // load it is NONE, so the delete only logs and the current list is returned.
                    when (mCurrentServiceApi) {
                        ServiceApi.NONE -> {
                            Log.w(TAG, "Failed to delete call log [status=$callStatus, id=$bwCallLogId] - service unavailable!")
                        }
                        ServiceApi.BASIC -> {
                            BroadWorksConnectionManager.deleteBasicCallLog(callStatus, bwCallLogId, userName, password, server)
                        }
                        ServiceApi.ENHANCED -> {
                            BroadWorksConnectionManager.deleteEnhancedCallLog(callStatus, bwCallLogId, userName, password, server)
                        }
                    }
                } catch (e: Exception) {
                    Log.fail(TAG, "Failed to delete call log [status=$callStatus, id=$bwCallLogId] - error", e)
                    // The error is rethrown so the caller's onErrorResumeNext replaces the local
                    // list with a fresh server load.
                    throw e
                }
            }
            // The map was already edited before this delete was started, so this list reflects the
            // local removal.
            return@fromCallable toSortedList(mAllDataMap)
        }
    }

    /**
     * Sorts by id in descending order: ids 3, 9 and 5 come out as 9, 5, 3.
     */
    private fun toSortedList(map: Map<Long, CallLogEntity>): List<CallLogEntity> = map.values.sortedByDescending { it.id }

// endregion Private custom methods
}
