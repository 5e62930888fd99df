/*
 * Keeps a call screen in step with the calls API: a listener registered in onCreate and removed in
 * onDestroy sends every call event to showCall. handleIntent records the call id an intent
 * carries, runs any answer or decline action in it, then refreshes. showCall shows the named call
 * or else the active one, shows answer and decline only while that call is incoming, and finishes
 * once no call is left.
 */
package com.lanvino.voip.ui.call

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.R
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.helpers.CallUiActive

/**
 * The call screen: the call that the intent names (or the active one) and its state, with buttons to
 * answer, decline or hang up. The notifications open it, and ask it to answer or decline a call.
 */
class CallActivity : AbstractActivity() {
    private lateinit var name: TextView
    private lateinit var state: TextView
    private lateinit var answer: Button
    private lateinit var decline: Button
    /**
     * Replaced by each intent; NO_CALL when the intent has no call-id extra.
     */
    private var callId = NO_CALL

    private val phoneCtrl
        get() = BriaGraph.phoneCtrl

    /**
     * New, changed, renumbered and ended calls all take the same path, a full redraw from the
     * controller's current calls; recording and audio-output events change nothing shown here.
     */
    private val listener = object : ICallsApiListener {
        override fun onNewCall(newCall: CallInfo, first: Boolean) = showCall()
        override fun onActiveCallChanged(newActiveCall: CallInfo) = showCall()
        override fun onCallUpdated(call: CallInfo) = showCall()
        override fun onCallIdUpdated(oldCallId: Int, newCallId: Int) = showCall()
        override fun onCallEnded(endedCall: CallInfo, last: Boolean) = showCall()
        override fun onCallRecordingStartRequested() {}
        override fun onCallRecordingStatusChanged() {}
        override fun onOutputChanged(output: EPhoneAudioOutput) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        phoneCtrl.callsApi.addListener(listener)
        // showCall writes to the lateinit views, so createHomeView must have run before this
        // point, or the first access throws.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun createHomeView(): View {
        val view = LinearLayout(this)
        view.orientation = LinearLayout.VERTICAL
        name = TextView(this).also { view.addView(it) }
        state = TextView(this).also { view.addView(it) }
        // Answer and decline act on the shown call's id, passing NO_CALL when there is none; hang
        // up then does nothing.
        answer = button(view, R.string.tAnswer) { phoneCtrl.answer(call()?.callId ?: NO_CALL) }
        decline = button(view, R.string.tDecline) { decline(call()?.callId ?: NO_CALL) }
        button(view, R.string.tHangUp) { call()?.let { phoneCtrl.hangup(it.callId) } }
        return view
    }

    private fun button(parent: LinearLayout, label: Int, action: () -> Unit): Button =
        Button(this).also {
            it.setText(label)
            it.onClick(action)
            parent.addView(it)
        }

    private fun handleIntent(intent: Intent) {
        callId = intent.getIntExtra(EXTRA_CALL_ID, NO_CALL)
        when (intent.action) {
            ACTION_ANSWER -> phoneCtrl.answer(callId)
            ACTION_DECLINE -> decline(callId)
        }
        showCall()
    }

    /**
     * Closes the screen straight after reporting the decline, without waiting for a call-ended
     * event.
     */
    private fun decline(id: Int) {
        phoneCtrl.incomingVoipCallDeclined(id)
        finish()
    }

    /** The call that the intent named, or else the active one. */
    private fun call(): CallInfo? = phoneCtrl.callList.firstOrNull { it.callId == callId } ?: phoneCtrl.activeCall

    private fun showCall() {
        val call = call()
        // Neither the named call nor an active call exists, for example after the last call ended.
        if (call == null) {
            finish()
            return
        }
        name.text = call.remoteDisplayName
        // The checks run in order, so an incoming or outgoing call shows that text even when it is
        // also on remote hold.
        state.text = getString(when {
            call.state == ECallState.INCOMING -> R.string.tIncomingCall
            call.state == ECallState.OUTGOING -> R.string.tOutgoingCall
            call.isRemoteHold -> R.string.tOnHoldByOtherPartyGeneric
            else -> R.string.tCallInProgress
        })
        // GONE rather than INVISIBLE, so the hidden buttons take no space in the column.
        val ringing = if (call.state == ECallState.INCOMING) View.VISIBLE else View.GONE
        answer.visibility = ringing
        decline.visibility = ringing
    }

    override fun onResume() {
        super.onResume()
        CallUiActive.set(true)
    }

    override fun onPause() {
        // Cleared before super.onPause, the reverse of onResume, so the flag is true only while
        // the activity is resumed.
        CallUiActive.set(false)
        super.onPause()
    }

    override fun onDestroy() {
        phoneCtrl.callsApi.removeListener(listener)
        super.onDestroy()
    }

    companion object {
        private const val NO_CALL = -1
        private const val EXTRA_CALL_ID = "NOTIFICATION_INCOMING_CALL_ID_EXTRA"
        private const val ACTION_ANSWER = "CALL_ACTIVITY_ANSWER"
        private const val ACTION_DECLINE = "CALL_ACTIVITY_DECLINE"
    }
}
