package com.lanvino.voip.ui.main.im

import android.os.Bundle
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.chatroom.ChatRoomErrorEvent
import com.lanvino.common.controller.im.chatroom.ChatRoomErrorType
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.ParticipantsSet

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

open class ConvPresenter : AbstractPresenter() {
    enum class Events : IPresenterEventTypeEnum {
        GO_UP,
        SELECT_CONVERSATION_IN_LIST,
        CONVERSATION_UPDATED,
        SET_INPUT_TEXT,
        TITLE_UPDATED,
        GO_TO_CONTACT_EDIT_SCREEN,
        GO_TO_ADD_XMPP_BUDDY_SCREEN,
        SHOW_XMPP_NUMBER_CHOOSER,
        ON_IM_ERROR,
        SHOW_TOAST,
        FORWARD_MESSAGES,
        START_CONVERSATION,
        CHAT_STATE_CHANGED,
        UPDATE_ACTION_BAR, CLEAR_SELECTION, SEND_TO_CLIPBOARD, SEND_SINGLE_MESSAGE_TO_CLIPBOARD, INVALIDATE_MENU, CLOSE_SEARCH_VIEW, SHOW_MAX_CALLS_REACHED_TOAST
    }

    private var chatRoom: ChatRoom? = null
    private var imConversationData: ImConversationData? = null

    private val disposables = CompositeDisposable()
    /**
     * A PublishSubject has no replay, so a subscriber sees only conversations emitted after it
     * subscribes.
     */
    private val conversationUpdatedSubject: Subject<Conversation> =
            PublishSubject.create()
    private var mConversationTitle: String = ""

    // Whether the other side is currently typing in this conversation
    val isTypingVisible: Observable<Boolean> = conversationUpdatedSubject
            .map { it.id }
            .switchMap { isComposingSource.observable }
            .map { if (it.conversationId == conversationId) it.isComposing else false }

    sealed class TypedEvent : IPresenterEventTypeEnum {
        class GoToChatRoom(val chatRoom: ChatRoom) : TypedEvent()
    }
    /**
     * Tapping an invite for a room that is already active only opens that room and returns, so it
     * is never joined twice.
     */
    fun joinRoom(roomInviteJid: String) {
        val roomJid = Jid.fromString(roomInviteJid)
        // A room missing from the server rooms repo gets a fresh LocalRoomInfo stamped with the
        // current time, so the join can still go ahead.
        val localRoom = imData.chatRepo.serverRoomsRepo.get(roomJid)
                ?: LocalRoomInfo("", "", roomJid, null, false, System.currentTimeMillis())


        if(chatApi.chatRoomApi.isChatRoomActive(roomJid)){
            imData.chatRepo.getChatRoomByJid(roomJid)?.let{ chatRoom: ChatRoom ->
                goToChatRoom(chatRoom)
            }
            return
        }

        val currentAccount = account
        if (currentAccount == null || !currentAccount.isActive) {
            firePresenterEvent(Events.SHOW_TOAST, getString(com.lanvino.voip.R.string.tErrorJoiningChatRoom))
            return
        }
        val xmppAccount = currentAccount.sdkXmppAccount ?: return

        // The listeners below are added on every call and stay in disposables, so repeated joins
        // keep adding subscriptions.
        chatApi.chatRoomApi.joinRooms(listOf(localRoom), xmppAccount)

        chatApi.chatRoomApi
                .onErrorEventObservable
                .filter { it.chatKey == roomJid }
                .subscribe({ event: ChatRoomErrorEvent ->
                    when (event.type) {
                        // Only RoomNotFound reaches the user, and the other error types for this
                        // room are ignored.
                        ChatRoomErrorType.RoomNotFound -> {
                            firePresenterEvent(Events.SHOW_TOAST, getString(com.lanvino.voip.R.string.tRoomNotAvailable))
                        }
                        else -> {}
                    }
                }, { e -> Log.fail("ConvPresenter", e) })
                .addTo(disposables)

        // Room additions arrive as lists, which are flattened and matched by JID, so only the
        // joined room opens the chat.
        imData.chatRepo.getOnRoomAddedObservable()
                .flatMapIterable { it }
                .filter { it.chatKey == roomJid }
                .subscribe({ this.goToChatRoom(it) }, { e -> Log.fail("ConvPresenter", e) })
                .addTo(disposables)

    }

    private fun goToChatRoom(chatRoom: ChatRoom) {
        firePresenterEvent(TypedEvent.GoToChatRoom(chatRoom))
    }

    fun userWantsToChatWith(address: String) {
        // Matching ignores case: SIP buddies are compared by their email-style key and XMPP
        // buddies by their raw JID.
        val buddy = buddies.allBuddies
                .find { buddy: Buddy ->
                    when (buddy) {
                        is SipBuddy -> buddy.key.formattedAsEmailAddress
                        is XmppBuddy -> buddy.key.jid.rawValue


                        else -> {
                            Log.bug("ConvPresenter", "Buddy? $buddy")
                            ""
                        }
                    }.equals(address, true)
                }

        if (buddy == null) {
            val errorMessage = getString(com.lanvino.voip.R.string.tAddressNotInBuddyList).format(address)
            firePresenterEvent(Events.SHOW_TOAST, errorMessage)
            return
        }


        // Both branches start a conversation with a single participant key and its chat type under
        // the BUDDY_IDS and CONVERSATION_TYPE bundle keys.
        when (buddy) {
            is XmppBuddy -> {
                val bundle = Bundle()
                val participants = arrayListOf(BuddyKeyUtils.getNewBuddyKey(buddy))
                bundle.putStringArrayList("BUDDY_IDS", participants)
                bundle.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
                initConversation(bundle)
            }
            is SipBuddy -> {
                val participants = arrayListOf(BuddyKeyUtils.getNewBuddyKey(buddy))
                val b = Bundle()
                b.putInt("CONVERSATION_TYPE", ChatType.SIP.typeId)
                b.putStringArrayList("BUDDY_IDS", participants)
                initConversation(b)
            }
            else -> {
                Log.bug("ConvPresenter", "Unknown buddy type $buddy")
            }
        }
    }

    fun userWantsToAudioCall(address: String) {
        // On failure the toast shows the last error description, which may be null.
        if (!phoneCtrl.call(address, null, address, CallData.ECallType.Generic, "im")) {
            firePresenterEvent(Events.SHOW_TOAST, phoneCtrl.lastError?.description)
        }
    }

    fun userWantsToVideoCall(address: String) {
        if (!phoneCtrl.callVideo(address, null, address, "im")) {
            firePresenterEvent(Events.SHOW_TOAST, phoneCtrl.lastError?.description)
        }
    }


    open fun canViewBuddy(): Boolean {
        // SMS conversations never offer the buddy view, and other types need a contact bundle.
        return when (type) {
            ChatType.SMS -> false
            else -> getBundleForContactDisplay() != null
        }
    }


    fun canViewContact(): Boolean {
        // Only an SMS conversation with exactly one participant can open a contact.
        return (type == ChatType.SMS && participantList.size == 1 && getBundleForContactDisplay() != null)
    }

    /**
     * Each read builds a new Flowable. LATEST keeps only the newest conversation when the consumer
     * falls behind.
     */
    val searchMenuItemVisible: Flowable<Boolean>
        get() = conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST).map { (it is Conversation.ChatRoom) && (it.entity.kind in setOf(ChatRoom.Kind.ChatRoom, ChatRoom.Kind.GroupChat)) }

    /**
     * Room settings are shown only for ChatRoom-kind rooms that are online.
     */
    val roomSetttingsMenuItemVisible: Flowable<Boolean>
        get() = conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST).map { (it is Conversation.ChatRoom) && (it.entity.kind == ChatRoom.Kind.ChatRoom) && (!it.entity.isOffline)}

    /**
     * Members are shown for ChatRoom and GroupChat rooms, but only while online.
     */
    val membersMenuItemVisible: Flowable<Boolean>
        get() = conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST).map { (it is Conversation.ChatRoom) && (it.entity.kind in setOf(ChatRoom.Kind.ChatRoom, ChatRoom.Kind.GroupChat)) && (!it.entity.isOffline)}

    val isParticipantsContainerVisible: Flowable<Boolean>
        get() = conversationUpdatedSubject.toFlowable(BackpressureStrategy.LATEST)
                .observeOn(Schedulers.computation())
                .map {
                    when (it) {
                        is Conversation.OneOnOne -> {
                            when (it.entity.kind) {
                                // An SMS thread shows the participants bar only when it has more
                                // than one participant, such as two numbers in a group SMS.
                                ImConversationData.Kind.Sms -> ParticipantsSet(it.entity.participants).size > 1
                                ImConversationData.Kind.Xmpp -> false
                                ImConversationData.Kind.Sip -> false
                                ImConversationData.Kind.SmsApi -> false
                            }
                        }
                        is Conversation.ChatRoom -> {
                            when (it.entity.kind) {
                                ChatRoom.Kind.Collab, ChatRoom.Kind.ChatRoom -> false
                                ChatRoom.Kind.GroupChat -> true
                            }
                        }
                    }
                }

    /**
     * Title precedence is the room name, then an explicitly set title, then the joined participant
     * names.
     */
    private fun getConversationTitle(): String {
        return when {
            chatRoom != null -> chatRoom?.name!!
            mConversationTitle.isNotBlank() -> mConversationTitle
            imConversationData != null -> ParticipantsSet(imConversationData!!.participants).participantsString
            else -> ""
        }
    }

    protected fun getParticipantsSet(): ParticipantsSet {
        // One-on-one data takes precedence over a chat room.
        imConversationData?.let {
            return ParticipantsSet(it.participants)
        }

        chatRoom?.let {
            // Members are read from a copy of the room rather than from the stored entity.
            val roomCopy = it.copy()
            // A group chat lists only its members. Other rooms also count owners and invited
            // users.
            val participants = if (roomCopy.isGroupChat()) {
                roomCopy.members
            } else {
                roomCopy.members + roomCopy.owners + roomCopy.invited
            }

            // The local user is dropped so that only the other side is listed.
            return ParticipantsSet(participants).removeSelf()
        }
        // With no conversation and no room, the result is an empty set.
        return ParticipantsSet()
    }

    fun getBuddyIfAvailable(): Buddy? = imConversationData?.participants?.let { buddies.getBuddyByNewKey(it) }

    companion object
}
