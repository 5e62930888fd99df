/*
 * Stand-in for the SIP SDK's messaging (SIP MESSAGE, SMS and its XMPP client), from SipPhone.messages:
 * the SDK and the servers behind it can't be had here. It is a small switch on this device: a message
 * to the address of another account registered here reaches that account and is reported delivered;
 * any other message waits in [outbox] until the far end reports on it ([report]). What the far end
 * would send, a run or a test sends: [receive] a message, [receiveComposing] a typing state.
 */
package com.counterpath.sdk

class SipMessageSwitch internal constructor(private val phone: SipPhone) {
    enum class Status { Sending, Delivered, Failed }

    /** A message that an account sent; [to] and [from] are user@domain or a number. */
    class Message(val id: Long, val account: SipAccount, val to: String, val text: String, val sms: Boolean) {
        var status = Status.Sending
            internal set
        var code = 0
            internal set
        var reason: String? = null
            internal set
    }

    private var nextId = 1L

    /** Sent messages that wait for the far end's delivery report. */
    val outbox = mutableListOf<Message>()

    /** The typing state that each account last sent to each address. */
    val composing = HashMap<Pair<SipAccount, String>, Boolean>()

    private fun local(address: String) =
        phone.accounts.firstOrNull { it.state == SipAccount.State.Registered && "${it.user}@${it.domain}" == address }

    private fun from(account: SipAccount) = "${account.user}@${account.domain}"

    @Synchronized
    fun send(account: SipAccount, to: String, text: String, sms: Boolean): Message {
        val message = Message(nextId++, account, to, text, sms)
        val receiver = local(to)
        if (receiver == null) outbox.add(message)
        else {
            receive(receiver, from(account), text, sms)
            report(message, true)
        }
        return message
    }

    fun sendComposing(account: SipAccount, to: String, isComposing: Boolean) {
        composing[account to to] = isComposing
        local(to)?.let { receiveComposing(it, from(account), isComposing) }
    }

    /** The far end's delivery report: delivered, or failed with a SIP response code and reason. */
    fun report(message: Message, delivered: Boolean, code: Int = if (delivered) 200 else 404, reason: String? = null) {
        outbox.remove(message)
        message.status = if (delivered) Status.Delivered else Status.Failed
        message.code = code
        message.reason = reason
        phone.handlers().forEach { it.onMessageStatus(message) }
    }

    /** What the network does when [from] sends [text] to [account]. */
    fun receive(account: SipAccount, from: String, text: String, sms: Boolean = false) {
        phone.handlers().forEach { it.onMessage(account, from, text, sms) }
    }

    fun receiveComposing(account: SipAccount, from: String, isComposing: Boolean) {
        phone.handlers().forEach { it.onComposing(account, from, isComposing) }
    }
}
