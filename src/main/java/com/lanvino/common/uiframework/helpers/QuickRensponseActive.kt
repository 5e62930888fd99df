package com.lanvino.common.uiframework.helpers

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Emits when the user answers the ringing call with a quick response. */
object QuickRensponseActive {
    private val chosen = PublishSubject.create<Unit>()

    @JvmStatic
    fun getObservable(): Observable<Unit> = chosen
}
