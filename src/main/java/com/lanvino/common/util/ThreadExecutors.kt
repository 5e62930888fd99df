package com.lanvino.common.util

import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Runs work off the main thread, one piece after another. */
object ThreadExecutors {
    private val worker = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun scheduleWork(work: () -> Unit): Future<*> = worker.submit(work)
}
