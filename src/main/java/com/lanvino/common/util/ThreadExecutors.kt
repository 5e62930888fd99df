package com.lanvino.common.util

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.threeten.bp.Duration

/** The app's background work, run in order on one thread. */
object ThreadExecutors {
    private val worker = Executors.newSingleThreadScheduledExecutor()

    @JvmStatic
    fun scheduleWork(block: () -> Unit) {
        worker.execute(block)
    }

    /** Runs [block] on the same thread once [delay] has passed. */
    @JvmStatic
    fun scheduleWorkWithDelay(delay: Duration, block: () -> Unit) {
        worker.schedule(block, delay.toMillis(), TimeUnit.MILLISECONDS)
    }
}
