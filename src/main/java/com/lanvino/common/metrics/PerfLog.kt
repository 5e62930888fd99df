/*
 * A Trace records elapsedRealtime when it is made. Each stop logs the milliseconds since then, so
 * a trace started at 1000 and stopped at 1250 logs 250 ms.
 */
package com.lanvino.common.metrics

import android.os.SystemClock
import com.lanvino.common.util.Log

/** Logs how long a named piece of work took. */
object PerfLog {
    private const val TAG = "PerfLog"

    class Trace internal constructor(private val name: String) {
        private val start = SystemClock.elapsedRealtime()

        fun stop() {
            Log.d(TAG, "$name took ${SystemClock.elapsedRealtime() - start} ms")
        }
    }

    @JvmStatic
    fun startTrace(name: String): Trace = Trace(name)
}
