/*
 * Keeps one open ImDatabase for the current settings owner and publishes it through a stream that
 * replays the latest value. The constructor opens the database for the owner read from settings,
 * emits it and registers an owner observer. Each owner change is handled on imExecutor: the old
 * database is closed, a new one is opened for the new owner and emitted, so subscribers switch to
 * it.
 */
package com.lanvino.common.controller.im.storiodb

import android.app.Application
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import java.util.concurrent.Executor

class OwnedImDatabase(private val application: Application,
                      private val settings: Settings,
                      private val imExecutor: Executor) {
    private var owner: String?
    private var db: ImDatabase
    /**
     * BehaviorProcessor gives each new subscriber the latest database, and toSerialized serializes
     * the onNext calls that come from the constructor thread and from the executor.
     */
    private val dbProcessor: FlowableProcessor<ImDatabase>
    // Kept as a field because settings only holds a weak reference to it
    private val settingsOwnerObserver: ISettingsOwnerObserver

    val flowable: Flowable<ImDatabase>
        get() = dbProcessor

    val current: ImDatabase
        get() = db

    init {
        dbProcessor = BehaviorProcessor.create<ImDatabase>().toSerialized()

        owner = settings.owner
        Log.i("OwnedImDatabase", "Creating database for: $owner")
        db = ImDatabase.create(application, owner)
        dbProcessor.onNext(db)

        settingsOwnerObserver = object : ISettingsOwnerObserver {
            override fun onOwnerChanged() {
                handleOwnerChanged()
            }
        }
        settings.attachWeakOwnerObserver(settingsOwnerObserver)
    }

    private fun handleOwnerChanged() {
        // Runs on imExecutor, and nothing is reopened if the owner is unchanged. The old db is
        // closed before the field is replaced, so anyone still holding the previous instance is
        // left with a closed database.
        imExecutor.execute {
            val newOwner = settings.owner
            if (newOwner == owner) {
                Log.i("OwnedImDatabase", "Same owner: " + newOwner)
                return@execute
            }
            Log.i("OwnedImDatabase", "Owner change, creating database for: $newOwner")
            db.close()
            owner = newOwner
            db = ImDatabase.create(application, newOwner)
            dbProcessor.onNext(db)
        }
    }

}
