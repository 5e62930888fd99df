/*
 * Stand-in for the SIP SDK's messaging (SIP MESSAGE, SMS and its XMPP client), from SipPhone.messages:
 * the SDK and the servers behind it can't be had here. It is a small switch on this device: a message
 * to the address of another account registered here reaches that account and is reported delivered;
 * any other message waits in [outbox] until the far end reports on it ([report]). What the far end
 * would send, a run or a test sends: [receive] a message, [receiveComposing] a typing state.
 * Files go the same way: [sendFile] offers a file to another account here, which [accept]s or
 * [reject]s it; a file to anyone else waits in [transfers] for the far end's [accept] or [reject],
 * and [offerFile] is the far end offering one. Rooms ([rooms]) carry group chats: [createRoom] with
 * invitations, [join], [leave] and [sendToRoom]; the far end invites ([receiveRoomInvite]), joins and
 * leaves ([remoteJoin], [remoteLeave]) and speaks ([receiveRoomMessage]).
 */
package com.counterpath.sdk

import java.util.concurrent.CopyOnWriteArrayList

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

    enum class TransferState { Offered, Accepted, Rejected }

    /** A file that [from] offers to [account]; [outgoing] when [account] is the sender. */
    class Transfer(val id: Long, val account: SipAccount, val peer: String, val fileName: String, val data: ByteArray, val outgoing: Boolean) {
        var state = TransferState.Offered
            internal set
        internal var other: Transfer? = null
    }

    private var nextId = 1L

    /** Files sent that wait for the far end to accept or reject them. */
    val transfers = CopyOnWriteArrayList<Transfer>()

    /** Sent messages that wait for the far end's delivery report. */
    val outbox = CopyOnWriteArrayList<Message>()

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

    @Synchronized
    fun sendFile(account: SipAccount, to: String, fileName: String, data: ByteArray): Transfer {
        val transfer = Transfer(nextId++, account, to, fileName, data, true)
        val receiver = local(to)
        if (receiver == null) transfers.add(transfer)
        else transfer.other = offerFile(receiver, from(account), fileName, data).also { it.other = transfer }
        return transfer
    }

    /** What the network does when [from] offers a file to [account]. */
    @Synchronized
    fun offerFile(account: SipAccount, from: String, fileName: String, data: ByteArray): Transfer =
        Transfer(nextId++, account, from, fileName, data, false).also { t -> phone.handlers().forEach { it.onFileOffered(t) } }

    /** The receiving end accepts [transfer]; both ends are told. */
    fun accept(transfer: Transfer) = settle(transfer, TransferState.Accepted)

    fun reject(transfer: Transfer) = settle(transfer, TransferState.Rejected)

    private fun settle(transfer: Transfer, state: TransferState) {
        transfers.remove(transfer)
        listOfNotNull(transfer, transfer.other).forEach { t ->
            t.state = state
            phone.handlers().forEach { it.onTransferStatus(t) }
        }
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

    /** A chat room; [members] are the user@domain of those in it, [invited] of those invited who have not joined, [owners] of those who own it (its maker). */
    class Room(val jid: String, val name: String, val members: MutableSet<String>) {
        val invited = mutableSetOf<String>()
        val owners = members.toMutableSet()
    }

    /** The rooms by their address. */
    val rooms = HashMap<String, Room>()

    /** Invitations to accounts that are not here: room address to invitee. */
    val invites = mutableListOf<Pair<String, String>>()

    /** Makes a room with [account] in it and invites [invitees]. */
    @Synchronized
    fun createRoom(account: SipAccount, name: String, invitees: List<String>): Room {
        val room = Room("room${nextId++}@conference.${account.domain}", name, mutableSetOf(from(account)))
        rooms[room.jid] = room
        invitees.forEach { invite(account, room.jid, it) }
        return room
    }

    fun invite(account: SipAccount, jid: String, to: String) {
        rooms[jid]?.invited?.add(to)
        val receiver = local(to)
        if (receiver == null) invites.add(jid to to)
        else receiveRoomInvite(receiver, from(account), jid)
    }

    /** [account] joins the room; false when there is no such room. */
    fun join(account: SipAccount, jid: String): Boolean {
        if (rooms[jid] == null) return false
        remoteJoin(jid, from(account))
        return true
    }

    fun leave(account: SipAccount, jid: String) = remoteLeave(jid, from(account))

    /** Sends [text] to the other members of the room. */
    fun sendToRoom(account: SipAccount, jid: String, text: String) = receiveRoomMessage(jid, from(account), text)

    /** What the network does when [from] invites [account] to the room [jid]. */
    fun receiveRoomInvite(account: SipAccount, from: String, jid: String) {
        rooms.getOrPut(jid) { Room(jid, jid.substringBefore('@'), mutableSetOf(from)) }.invited.add(from(account))
        phone.handlers().forEach { it.onRoomInvite(account, jid, from) }
    }

    /** [who] joins the room [jid]; each member here is told. */
    fun remoteJoin(jid: String, who: String) {
        rooms[jid]?.run { invited.remove(who); members.add(who) }
        roomEvent(jid, who, true)
    }

    fun remoteLeave(jid: String, who: String) {
        roomEvent(jid, who, false)
        rooms[jid]?.members?.remove(who)
    }

    private fun roomEvent(jid: String, who: String, joined: Boolean) = rooms[jid]?.members?.mapNotNull { local(it) }?.forEach { account ->
        phone.handlers().forEach { it.onRoomEvent(account, jid, who, joined) }
    }

    /** What the network does when [from] says [text] in the room [jid]. */
    fun receiveRoomMessage(jid: String, from: String, text: String) = rooms[jid]?.members?.filter { it != from }?.mapNotNull { local(it) }?.forEach { account ->
        phone.handlers().forEach { it.onRoomMessage(account, jid, from, text) }
    }
}
