package com.lanvino.common.util

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.threeten.bp.Duration

/** The app's background work, run in order on one thread. */
object ThreadExecutors {
    private val worker = Executors.newSingleThreadScheduledExecutor()

    @JvmStatic
    fun scheduleWork(work: () -> Unit): Future<*> = worker.submit(work)

    /** Runs [block] on the same thread once [delay] has passed. */
    @JvmStatic
    fun scheduleWorkWithDelay(delay: Duration, block: () -> Unit) {
        worker.schedule(block, delay.toMillis(), TimeUnit.MILLISECONDS)
    }
}
