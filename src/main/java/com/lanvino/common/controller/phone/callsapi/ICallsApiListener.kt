/*
 * Receives call changes: CallsApiImpl calls onNewCall, onCallUpdated, onCallEnded and
 * onActiveCallChanged on each registered listener, on the thread that reported the change.
 */
package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.phone.EPhoneAudioOutput

/** Told of the calls' changes by [CallsApiImpl]. */
interface ICallsApiListener {
    fun onNewCall(newCall: CallInfo, first: Boolean)
    fun onActiveCallChanged(newActiveCall: CallInfo)
    fun onCallUpdated(call: CallInfo)
    fun onCallIdUpdated(oldCallId: Int, newCallId: Int)
    fun onCallEnded(endedCall: CallInfo, last: Boolean)
    fun onCallRecordingStartRequested()
    fun onCallRecordingStatusChanged()
    fun onOutputChanged(output: EPhoneAudioOutput)
}
