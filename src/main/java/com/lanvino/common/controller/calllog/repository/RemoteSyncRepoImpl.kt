package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.RxSettingsOwner
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * The local call log, mirrored to the remote sync server: what is put is sent there too, and an
 * owner whose local log is empty gets the server's copy when the backend is created.
 */
class RemoteSyncRepoImpl(db: CallLogDatabase,
                         private val remote: CallLogRemoteStorage,
                         settings: Settings,
                         rxSettingsOwner: RxSettingsOwner) :
        LocalDbRepoImpl(db.callLogDao(), db.hardDeleteDao(), settings, rxSettingsOwner) {
    private val restore = Single.fromCallable {
        val owner = settings.owner ?: ""
        if (baseDao.count(owner) == 0) baseDao.insertAll(remote.getAll(owner).onEach { it.id = 0 })
    }.subscribeOn(Schedulers.io()).subscribe({}, { Log.fail(TAG, "Restoring the call log failed", it) })

    override fun put(entity: CallLogEntity): Single<Long> = super.put(entity).doOnSuccess { mirror(listOf(entity)) }

    override fun put(entities: List<CallLogEntity>): Single<List<Long>> = super.put(entities).doOnSuccess { mirror(entities) }

    /** A server that can't be reached leaves the local log as it is. */
    private fun mirror(entities: List<CallLogEntity>) {
        try {
            remote.put(settings.owner ?: "", entities)
        } catch (e: Exception) {
            Log.fail(TAG, "Mirroring the call log failed", e)
        }
    }

    override fun destroy() {
        restore.dispose()
    }

    companion object {
        private const val TAG = "RemoteSyncRepoImpl"
    }
}
