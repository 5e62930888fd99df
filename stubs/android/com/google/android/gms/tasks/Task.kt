/*
 * Stand-in for Google Play services' Task, for the location stand-in (see FusedLocationProviderClient):
 * a result that is already there when the task is made, handed to the listeners that are added.
 */
package com.google.android.gms.tasks

import java.util.concurrent.Executor

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> internal constructor(private val result: T?, private val failure: Exception?) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> = apply {
        @Suppress("UNCHECKED_CAST")
        if (failure == null) listener.onSuccess(result as T)
    }

    fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<T>): Task<T> = apply {
        @Suppress("UNCHECKED_CAST")
        if (failure == null) executor.execute { listener.onSuccess(result as T) }
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply {
        if (failure != null) listener.onFailure(failure)
    }

    companion object {
        fun <T> of(compute: () -> T): Task<T> = try {
            Task(compute(), null)
        } catch (e: Exception) {
            Task(null, e)
        }
    }
}

/** The cancellation token that getCurrentLocation takes; the stand-in's tasks end at once. */
abstract class CancellationToken
