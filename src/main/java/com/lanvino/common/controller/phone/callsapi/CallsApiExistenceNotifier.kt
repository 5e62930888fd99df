package com.lanvino.common.controller.phone.callsapi

import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

/** Hands the calls API to its listeners as soon as it exists; a late subscriber gets it at once. */
object CallsApiExistenceNotifier {
    private val callsApi = BehaviorProcessor.create<CallsApiImpl>()

    @JvmStatic
    fun getFlowable(): Flowable<CallsApiImpl> = callsApi

    internal fun created(api: CallsApiImpl) = callsApi.onNext(api)
}
