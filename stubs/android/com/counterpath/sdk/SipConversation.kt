/* Stand-in for the SIP SDK's call (see SipPhone): its remote address, headers, DTMF and state, in memory. */
package com.counterpath.sdk

class SipConversation internal constructor(
    private val phone: SipPhone,
    val handle: Int,
    val account: SipAccount,
    val remoteAddress: String,
    val incoming: Boolean,
) {
    enum class State { Dialing, Ringing, Connected, Ended }

    val headers = LinkedHashMap<String, String>()
    val sentDtmf = StringBuilder()

    var state = if (incoming) State.Ringing else State.Dialing
        private set

    fun sendDtmf(digits: String) {
        check(state == State.Connected) { "call not connected" }
        sentDtmf.append(digits)
    }

    /** Whether the far end holds the call. */
    var remoteHeld = false
        private set

    /** Answers an incoming call. */
    fun answer() {
        if (incoming && state == State.Ringing) move(State.Connected)
    }

    fun end() {
        if (state != State.Ended) move(State.Ended)
    }

    /** The far end answers an outgoing call. */
    fun remoteAnswer() {
        if (!incoming && state == State.Dialing) move(State.Connected)
    }

    /** The far end puts the call on hold, or takes it off hold. */
    fun remoteHold(held: Boolean) {
        remoteHeld = held
        phone.changed(this)
    }

    /** The far end hangs up. */
    fun remoteEnd() = end()

    private fun move(next: State) {
        state = next
        phone.changed(this)
    }
}
