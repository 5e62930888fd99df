package com.lanvino.common.controller.im.chatroom

import com.counterpath.sdk.SipAccount
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.v2.Jid
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Chat rooms and group chats. They come with the second part of messaging: until then no room is
 * active and creating a group chat answers with an error.
 */
class ChatRoomApiImpl(private val notAvailable: String) {
    sealed class StartNewGroupChatResult {
        class Success(val chatRoom: ChatRoom) : StartNewGroupChatResult()
        class Error(val message: String) : StartNewGroupChatResult()
        object Timeout : StartNewGroupChatResult()
    }

    val onChatRoomStateObservable: Observable<ChatRoomStateEvent> = PublishSubject.create()
    val onErrorEventObservable: Observable<ChatRoomErrorEvent> = PublishSubject.create()

    fun isSomebodyTyping(chatKey: Jid, roomId: Long) {}

    fun isChatRoomActive(chatKey: Jid): Boolean = false

    fun deleteRoomAsync(room: ChatRoom) {}

    fun createGroupChat(buddyKeys: List<String>): Observable<StartNewGroupChatResult> =
        Observable.just(StartNewGroupChatResult.Error(notAvailable))

    fun addParticipantsToGroupChat(room: ChatRoom, participants: List<Jid>): Boolean = false

    fun joinRooms(rooms: List<LocalRoomInfo>, account: SipAccount) {}
}

class ChatRoomStateEvent(val key: Jid, val state: ChatRoomState)

enum class ChatRoomErrorType { RoomNotFound, Other }

class ChatRoomErrorEvent(val chatKey: Jid, val type: ChatRoomErrorType)

