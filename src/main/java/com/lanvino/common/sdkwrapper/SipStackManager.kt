package com.lanvino.common.sdkwrapper

import com.counterpath.sdk.SipPhone
import com.lanvino.common.modules.BriaGraph
import io.reactivex.Observable

/** The SIP stack that the app runs. */
class SipStackManager(val sipPhone: SipPhone)

/** The SIP stack of the running app, which comes up with its controllers. */
object SipStackManagerInstanceObservable {
    @JvmStatic
    fun getObservable(): Observable<SipStackManager> = Observable.fromCallable { SipStackManager(BriaGraph.sipPhone) }
}
