package com.lanvino.common.controller.im.chatroom

import android.os.Handler
import android.os.Looper
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipPhone
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.storiodb.ImData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.modules.BriaGraph
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.net.URLEncoder
import java.util.UUID

/**
 * Chat rooms and group chats over the SDK's rooms: an invitation shows in the inviter's conversation
 * as ImHelper's room link, joins and leaves show in the room as ImHelper's event lines,
 * its members and invitees are kept on it, and its messages are kept with it.
 */
class ChatRoomApiImpl(private val notAvailable: String, private val imData: ImData, private val accounts: Accounts, private val sipPhone: SipPhone) {
    sealed class StartNewGroupChatResult {
        class Success(val chatRoom: ChatRoom) : StartNewGroupChatResult()
        class Error(val message: String) : StartNewGroupChatResult()
        object Timeout : StartNewGroupChatResult()
    }

    val onChatRoomStateObservable: PublishSubject<ChatRoomStateEvent> = PublishSubject.create()
    val onErrorEventObservable: PublishSubject<ChatRoomErrorEvent> = PublishSubject.create()

    private val switch get() = sipPhone.messages
    private fun me(account: SipAccount) = "${account.user}@${account.domain}"
    private fun line(roomId: Long, text: String) = imData.addMessage(roomId, UUID.randomUUID().toString(), text, System.currentTimeMillis(), ImStatusData.INCOMING)
    /** Keeps the room's members and invitees on the room; one who [left] is told before the SDK drops them. */
    private fun roster(jid: String, left: String? = null) = switch.rooms[jid]?.let { room ->
        imData.chatRepo.setRoster(Jid(jid), (room.members - setOfNotNull(left)).map { "xmpp:$it" }, room.invited.map { "xmpp:$it" }, room.owners.map { "xmpp:$it" })
    }

    init {
        sipPhone.addHandler(object : SipPhone.Handler {
            override fun onRoomInvite(account: SipAccount, jid: String, from: String) {
                val conversation = BriaGraph.chatApi.conversationFor(account, from, false) ?: return
                line(conversation.id, "pcr://${jid.substringAfter('@')}?roomName=${URLEncoder.encode(jid.substringBefore('@'), "utf-8")}")
            }

            override fun onRoomEvent(account: SipAccount, jid: String, who: String, joined: Boolean) {
                val room = imData.chatRepo.getChatRoomByJid(Jid(jid)) ?: return
                val self = who == me(account)
                line(room.id, if (self) (if (joined) "LOCAL_JOINED|" else "LOCAL_LEFT|") else (if (joined) "JOINED|xmpp:$who" else "LEFT|xmpp:$who"))
                roster(jid, who.takeUnless { joined })
                onChatRoomStateObservable.onNext(ChatRoomStateEvent(room.chatKey, if (self && !joined) ChatRoomState.INACTIVE else ChatRoomState.ACTIVE))
            }

            /** A message in a room that isn't open arrives unread, with its notification. */
            override fun onRoomMessage(account: SipAccount, jid: String, from: String, text: String) {
                val room = imData.chatRepo.getChatRoomByJid(Jid(jid)) ?: return
                val open = room.id == BriaGraph.chatApi.openConversationId
                val line = "$from: $text"
                imData.addMessage(room.id, UUID.randomUUID().toString(), line, System.currentTimeMillis(), if (open) ImStatusData.INCOMING else ImStatusData.INCOMING_UNREAD)
                if (!open) BriaGraph.chatApi.unreadMessageReceived.onNext(imData.getConversationById(room.id)!! to line)
            }
        })
    }

    internal fun sipAccount(room: ChatRoom) = accounts.getAccounts().firstOrNull { it.identifier == room.accountId }?.let { accounts.getSipAccount(it) }

    fun isSomebodyTyping(chatKey: Jid, roomId: Long) {}

    fun isChatRoomActive(chatKey: Jid): Boolean {
        val room = imData.chatRepo.getChatRoomByJid(chatKey) ?: return false
        return switch.rooms[chatKey.rawValue]?.members?.contains(room.accountId) == true
    }

    /** Leaves the room and forgets it with its messages. */
    fun deleteRoomAsync(room: ChatRoom) = BriaGraph.imExecutorService.execute {
        sipAccount(room)?.let { switch.leave(it, room.chatKey.rawValue) }
        imData.deleteConversation(imData.getConversationById(room.id))
    }

    /** A new room of the primary account with [buddyKeys] invited. */
    fun createGroupChat(buddyKeys: List<String>): Observable<StartNewGroupChatResult> = Observable.fromCallable {
        val account = accounts.getPrimaryAccount()?.let { accounts.getSipAccount(it) }
            ?: return@fromCallable StartNewGroupChatResult.Error(notAvailable)
        val invitees = buddyKeys.map { BuddyKeyUtils.getImAdressFromNewBuddyKey(it) ?: it }
        val room = switch.createRoom(account, invitees.joinToString(", "), invitees)
        roster(room.jid)
        StartNewGroupChatResult.Success(imData.chatRepo.addChatRoom(ChatRoom.Kind.GroupChat, Jid(room.jid), room.name, me(account)))
    }

    fun addParticipantsToGroupChat(room: ChatRoom, participants: List<Jid>): Boolean {
        val account = sipAccount(room) ?: return false
        participants.forEach { switch.invite(account, room.chatKey.rawValue, it.userAtDomain) }
        roster(room.chatKey.rawValue)
        return true
    }

    /**
     * The rooms are joined after the caller's turn on the main thread, as the server's answers come; a room that is not there
     * reports RoomNotFound, a joined one is added.
     */
    fun joinRooms(rooms: List<LocalRoomInfo>, account: SipAccount) {
        val main = Handler(Looper.getMainLooper())
        rooms.forEach { info ->
            main.post {
                val jid = info.jid.rawValue
                if (switch.rooms[jid] == null) onErrorEventObservable.onNext(ChatRoomErrorEvent(info.jid, ChatRoomErrorType.RoomNotFound))
                else {
                    val room = imData.chatRepo.addChatRoom(ChatRoom.Kind.ChatRoom, info.jid, info.name.ifEmpty { jid.substringBefore('@') }, me(account), info.publicRoom, info.time)
                    switch.join(account, jid)
                    imData.chatRepo.onRoomAdded.onNext(listOf(room))
                }
            }
        }
    }
}

class ChatRoomStateEvent(val key: Jid, val state: ChatRoomState)

enum class ChatRoomErrorType { RoomNotFound, Other }

class ChatRoomErrorEvent(val chatKey: Jid, val type: ChatRoomErrorType)
