/*
 * Restarts the app by scheduling its splash activity through AlarmManager and then ending the
 * current process.
 */
package com.lanvino.common.debugging

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.Log
import kotlin.system.exitProcess

object DebugUtils {
    fun restart() {
        var intent = Intent(BriaGraph.application, ModuleClassFinder.getInstance().getSplashActivityClass())
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
        var pendingIntent = PendingIntent.getActivity(BriaGraph.application, 0, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        Log.d("DebugUtils", "Start SplashActivity from restart")
        // The alarm fires about 3.5 seconds after the exit below; it must be set before
        // exitProcess or nothing relaunches.
        BriaGraph.systemServices.alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 3500, pendingIntent)
        exitProcess(0)
    }
}
