package com.lanvino.common.uiframework.helpers

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** Whether the call screen shows; a new subscriber gets the current value at once. */
object CallUiActive {
    private val active = BehaviorSubject.createDefault(false)

    @JvmStatic
    fun getObservable(): Observable<Boolean> = active

    @JvmStatic
    fun set(isActive: Boolean) = active.onNext(isActive)
}
