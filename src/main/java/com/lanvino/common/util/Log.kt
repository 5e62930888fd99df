package com.lanvino.common.util

import com.lanvino.common.modules.BriaGraph

/** The app's log, written to Android's log. */
object Log {
    @JvmStatic
    fun d(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }

    @JvmStatic
    fun i(tag: String, message: String?) {
        android.util.Log.i(tag, message ?: "")
    }

    @JvmStatic
    fun w(tag: String, message: String) {
        android.util.Log.w(tag, message)
    }

    @JvmStatic
    fun e(tag: String, message: String?) {
        android.util.Log.e(tag, message ?: "")
    }

    @JvmStatic
    fun e(tag: String, message: String, throwable: Throwable) {
        android.util.Log.e(tag, message, throwable)
    }

    /** Written only in debug builds: it may hold what a release log must not show. */
    @JvmStatic
    fun inDebug(tag: String, message: String) {
        if (BriaGraph.getClientConfig().isDebugMode()) android.util.Log.d(tag, message)
    }

    /** A state that the code should never reach: logged as an error. */
    @JvmStatic
    fun bug(tag: String, message: String) {
        android.util.Log.e(tag, "bug: $message")
    }

    /** A failure that should not happen: logged as an error with its stack. */
    @JvmStatic
    fun fail(tag: String, throwable: Throwable) {
        android.util.Log.e(tag, "fail: " + throwable.message, throwable)
    }

    @JvmStatic
    fun fail(tag: String, message: String, throwable: Throwable) {
        android.util.Log.e(tag, "fail: $message", throwable)
    }

    @JvmStatic
    fun getCallerStackStr(depth: Int): String = Throwable().stackTrace.drop(1).take(depth).joinToString("\n")
}
