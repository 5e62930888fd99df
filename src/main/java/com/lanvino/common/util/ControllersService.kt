package com.lanvino.common.util

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.lanvino.common.modules.BriaGraph

/** The service that keeps the app's controllers running; it brings them up when it is created. */
class ControllersService : Service() {
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        BriaGraph.controllerAndSipStackInitializer.initialize()
        BriaGraph.mainActivityDependencies.initialize()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand from " + intent?.getStringExtra("EXTRA_INTENT_SOURCE"))
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "ControllersService"
    }
}
