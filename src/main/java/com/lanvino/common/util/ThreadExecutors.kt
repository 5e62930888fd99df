package com.lanvino.common.util

import java.util.concurrent.Executors

/** The app's background work, run in order on one thread. */
object ThreadExecutors {
    private val worker = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun scheduleWork(block: () -> Unit) {
        worker.execute(block)
    }
}
