/*
 * Wraps PhoneController's call list for its listeners: the package reports calls added, updated
 * and ended, each change goes to every listener, and after an add or update a change of active
 * call is reported once.
 */
package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState
import java.util.concurrent.CopyOnWriteArrayList

/** The calls of [phoneController] as its listeners see them: each change is told to each listener. */
class CallsApiImpl(private val phoneController: PhoneController) {
    private val listeners = CopyOnWriteArrayList<ICallsApiListener>()
    /**
     * The call last passed to onActiveCallChanged, compared by identity so the same call is not
     * reported twice.
     */
    private var lastActiveCall: CallInfo? = null

    val calls: List<CallInfo>
        get() = phoneController.callList

    /** The connected call, or else the newest outgoing one; a ringing call is not active. */
    val activeCall: CallInfo?
        get() = calls.lastOrNull { it.state == ECallState.ACTIVE } ?: calls.lastOrNull { it.state == ECallState.OUTGOING }

    val incomingCall: CallInfo?
        get() = calls.lastOrNull { it.state == ECallState.INCOMING }

    val mostImportantCall: CallInfo?
        get() = activeCall ?: incomingCall

    fun addListener(listener: ICallsApiListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: ICallsApiListener) {
        listeners.remove(listener)
    }

    /** Answers the ringing call. */
    fun answer() {
        // Does nothing when no call is ringing; with several ringing, answers the newest.
        incomingCall?.let { phoneController.answer(it.callId) }
    }

    fun hangup(callId: Int) = phoneController.hangup(callId)

    internal fun callAdded(call: CallInfo) {
        // first is true when the controller's list then holds exactly one call.
        listeners.forEach { it.onNewCall(call, calls.size == 1) }
        activeCallMayHaveChanged()
    }

    internal fun callUpdated(call: CallInfo) {
        listeners.forEach { it.onCallUpdated(call) }
        activeCallMayHaveChanged()
    }

    internal fun callEnded(call: CallInfo) {
        if (lastActiveCall === call) lastActiveCall = null
        // last is true when the controller's list holds no calls anymore.
        listeners.forEach { it.onCallEnded(call, calls.isEmpty()) }
    }

    private fun activeCallMayHaveChanged() {
        // With no active call nothing is reported, so listeners keep the last one they were told
        // of.
        val active = activeCall ?: return
        if (active === lastActiveCall) return
        lastActiveCall = active
        listeners.forEach { it.onActiveCallChanged(active) }
    }
}
