/*
 * Stand-in for the SIP SDK's phone: the SDK can't be had here, and a SIP stack would outgrow its
 * callers. It keeps registrations and calls in memory on this device, with no network: an account
 * registers when it names a user and a domain; a call keeps its remote address, headers, DTMF and
 * state; [contacts] keeps what the server holds for an account; [messages] carries messages. What the network would do, a run
 * or a test does: [receiveCall] raises an incoming call, [SipConversation.remoteAnswer] and
 * [SipConversation.remoteEnd] act as the far end.
 */
package com.counterpath.sdk

class SipPhone {
    /** Told of each change of an account's registration, of a call's state or of an account's contacts. */
    interface Handler {
        fun onRegistrationChanged(account: SipAccount) {}
        fun onConversationChanged(conversation: SipConversation) {}
        fun onContactsChanged(account: SipAccount) {}
        fun onMessage(account: SipAccount, from: String, text: String, sms: Boolean) {}
        fun onMessageStatus(message: SipMessageSwitch.Message) {}
        fun onComposing(account: SipAccount, from: String, isComposing: Boolean) {}
        fun onFileOffered(transfer: SipMessageSwitch.Transfer) {}
        fun onTransferStatus(transfer: SipMessageSwitch.Transfer) {}
        fun onRoomInvite(account: SipAccount, jid: String, from: String) {}
        fun onRoomEvent(account: SipAccount, jid: String, who: String, joined: Boolean) {}
        fun onRoomMessage(account: SipAccount, jid: String, from: String, text: String) {}
    }

    private val handlers = mutableListOf<Handler>()
    private var nextHandle = 1

    val accounts = mutableListOf<SipAccount>()
    val conversations = mutableListOf<SipConversation>()
    private val contactStores = HashMap<SipAccount, SipContactStore>()

    /** What the server keeps for [account]: friends, directory, friend requests, buddies (see SipContactStore). */
    fun contacts(account: SipAccount): SipContactStore = contactStores.getOrPut(account) { SipContactStore(this, account) }

    /** Carries messages between accounts (see SipMessageSwitch). */
    val messages = SipMessageSwitch(this)

    internal fun handlers() = handlers.toList()

    fun addHandler(handler: Handler) {
        handlers.add(handler)
    }

    fun register(account: SipAccount) {
        if (account !in accounts) accounts.add(account)
        account.state = if (account.user.isNotBlank() && account.domain.isNotBlank()) SipAccount.State.Registered
        else SipAccount.State.Failed
        handlers.toList().forEach { it.onRegistrationChanged(account) }
    }

    fun unregister(account: SipAccount) {
        accounts.remove(account)
        account.state = SipAccount.State.Unregistered
        handlers.toList().forEach { it.onRegistrationChanged(account) }
    }

    /** Places a call from a registered account. */
    fun startCall(account: SipAccount, remoteAddress: String, headers: Map<String, String>): SipConversation {
        check(account.state == SipAccount.State.Registered) { "account not registered" }
        return add(SipConversation(this, nextHandle++, account, remoteAddress, false).also { it.headers.putAll(headers) })
    }

    /** What the network does when the far end calls [account]: the call rings here. */
    fun receiveCall(account: SipAccount, remoteAddress: String): SipConversation =
        add(SipConversation(this, nextHandle++, account, remoteAddress, true))

    private fun add(conversation: SipConversation): SipConversation {
        conversations.add(conversation)
        changed(conversation)
        return conversation
    }

    internal fun contactsChanged(account: SipAccount) {
        handlers.toList().forEach { it.onContactsChanged(account) }
    }

    internal fun changed(conversation: SipConversation) {
        if (conversation.state == SipConversation.State.Ended) conversations.remove(conversation)
        handlers.toList().forEach { it.onConversationChanged(conversation) }
    }
}
