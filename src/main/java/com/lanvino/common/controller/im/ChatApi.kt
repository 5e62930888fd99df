/*
 * Carries one-on-one instant messages between the SIP SDK and the stored IM data, alongside small
 * holders for typing events and unsent drafts. ChatApi registers an SDK handler when it is built.
 * Incoming text goes through conversationFor to find or create its conversation, is checked
 * against the newest message for a duplicate, is stored read or unread by openConversationId, and
 * clears the typing flag. Outgoing text is stored first as sending, then sent once per
 * participant. Messages still in flight wait in the sent map until the SDK reports them; the
 * report sets delivered or failed and tells observers about failures.
 */
package com.lanvino.common.controller.im

import android.text.Editable
import android.text.SpannableStringBuilder
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipMessageSwitch
import com.counterpath.sdk.SipPhone
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.ImData
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageFlag
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.sip.SipResponseCode
import com.lanvino.common.util.Log
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A typing state that the far end of a conversation sent. */
class IsComposingEvent(val conversationId: ConversationId?, val isComposing: Boolean)

class IsComposingSource {
    /**
     * Serialized so that the SDK handler and other threads can emit without overlapping; as a
     * PublishSubject it gives a subscriber only the events after it subscribes.
     */
    val observable: Subject<IsComposingEvent> = PublishSubject.create<IsComposingEvent>().toSerialized()
}

/** The text typed and not sent, for each conversation, while the app runs. */
class DraftInstantMessages {
    /**
     * Drafts live only in memory, so they are gone when the process ends.
     */
    private val drafts = ConcurrentHashMap<ConversationId, String>()

    /**
     * Each call builds a fresh builder from the stored String, so edits to the result leave the
     * draft unchanged until store is called.
     */
    fun retrieve(id: ConversationId): Editable? = drafts[id]?.let { SpannableStringBuilder(it) }

    fun store(id: ConversationId, text: Editable?) {
        // Null or empty text removes the entry, so retrieve then returns null rather than an empty
        // Editable.
        if (text.isNullOrEmpty()) drafts.remove(id) else drafts[id] = text.toString()
    }
}

/**
 * Sends and receives the messages of one-on-one conversations through the SIP SDK (SIP IM, SMS and
 * XMPP) and keeps them in [imData]: a sent message is stored as sending and turns delivered or
 * failed with its delivery report; a received one opens its conversation if there is none yet.
 */
class ChatApi(
    private val imData: ImData,
    private val accounts: Accounts,
    private val sipPhone: SipPhone,
    private val isComposingSource: IsComposingSource,
    groupChatNotAvailable: String
) {
    val chatRoomApi = ChatRoomApiImpl(groupChatNotAvailable, imData, accounts, sipPhone)

    private val observers = CopyOnWriteArrayList<IChatApiObserver>()
    /**
     * Maps the SDK message id to the message's external id and its conversation id; it is read and
     * written only inside synchronized(sent).
     */
    private val sent = HashMap<Long, Pair<String, Long>>()

    /** The conversation or chat room on screen, whose messages arrive read. */
    @Volatile var openConversationId: Long? = null

    /** Each message that arrives while its conversation isn't open. */
    val unreadMessageReceived: Subject<Pair<ImConversationData, String>> = PublishSubject.create<Pair<ImConversationData, String>>().toSerialized()

    init {
        sipPhone.addHandler(object : SipPhone.Handler {
            override fun onMessage(account: SipAccount, from: String, text: String, sms: Boolean) = received(account, from, text, sms)
            override fun onMessageStatus(message: SipMessageSwitch.Message) = reported(message)
            override fun onComposing(account: SipAccount, from: String, isComposing: Boolean) {
                // A typing notice is always looked up as non-SMS; conversationFor may create the
                // conversation, and the notice is dropped only when no account owns the SDK
                // account.
                val conversation = conversationFor(account, from, false) ?: return
                isComposingSource.observable.onNext(IsComposingEvent(ConversationId.OneOnOneId(conversation.id), isComposing))
            }
        })
    }

    fun attachObserver(observer: IChatApiObserver) {
        // addIfAbsent means attaching the same observer twice registers it once; the copy-on-write
        // list lets reportStatus iterate while observers attach or detach.
        observers.addIfAbsent(observer)
    }

    fun detachObserver(observer: IChatApiObserver) {
        observers.remove(observer)
    }

    /**
     * The account is matched by the conversation's account id and by the type from getAccountType,
     * which maps both SMS kinds other than SmsApi to Sip.
     */
    internal fun accountOf(conversation: ImConversationData): Account? =
        accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(conversation.accountId, getAccountType(conversation)))

    /**
     * The scheme becomes part of the conversation key, so 100 over SMS is keyed as sms:100 and
     * over SIP as sip:100.
     */
    private fun keyScheme(type: ChatType) = when (type) {
        ChatType.XMPP -> "xmpp:"
        ChatType.SMS, ChatType.SMS_API -> "sms:"
        else -> "sip:"
    }

    internal fun conversationFor(sipAccount: SipAccount, from: String, sms: Boolean): ImConversationData? {
        // The SDK account is matched by identity with each account's SIP account; none matching
        // gives null.
        val account = accounts.getAccounts().firstOrNull { accounts.getSipAccount(it) === sipAccount } ?: return null
        // The sms flag wins over the account type, so an SMS on an XMPP account is still an SMS
        // conversation.
        val type = when {
            sms -> ChatType.SMS
            account.type == EAccountType.Xmpp -> ChatType.XMPP
            else -> ChatType.SIP
        }
        return imData.getOrCreateConversation(type, keyScheme(type) + from, account.identifier)
    }

    /** Sends [text] to the conversation's participants; a resend passes the message's [externalId]. */
    @JvmOverloads
    fun sendMessage(conversation: ImConversationData, text: String, externalId: String = UUID.randomUUID().toString()) {
        // The message is stored before the account lookup, so it shows even when sending fails; a
        // resend with the same external id only updates its status.
        store(conversation.id, externalId, text, ImStatusData.OUTGOING_SENDING)
        val sipAccount = accountOf(conversation)?.let { accounts.getSipAccount(it) }
        if (sipAccount == null) {
            imData.setStatus(externalId, ImStatusData.OUTGOING_FAILED)
            return
        }
        // Both SMS kinds are sent with the SDK's sms flag set.
        val sms = conversation.kind == ImConversationData.Kind.Sms || conversation.kind == ImConversationData.Kind.SmsApi
        (conversation.participants ?: "").split(",").filter { it.isNotBlank() }.forEach { key ->
            synchronized(sent) {
                // The scheme is stripped from each key, as in sip:100 becoming 100; every
                // participant's copy shares one external id and so writes the same stored status.
                val message = sipPhone.messages.send(sipAccount, BuddyKeyUtils.getImAdressFromNewBuddyKey(key) ?: key, text, sms)
                // The lock is held across the send so that reported, which removes under the same
                // lock, cannot miss an id that is still being recorded; a message that is no
                // longer Sending is reported at once.
                if (message.status == SipMessageSwitch.Status.Sending) sent[message.id] = externalId to conversation.id
                else reportStatus(message, externalId, conversation.id)
            }
        }
    }

    /** Says [text] in the room; it is kept as delivered once the room has it. */
    @JvmOverloads
    fun sendMessage(room: ChatRoom, text: String, externalId: String = UUID.randomUUID().toString()) {
        // A room message is stored as delivered at once when the room has an account, and as
        // failed with nothing sent when it has none.
        val sipAccount = chatRoomApi.sipAccount(room)
        store(room.id, externalId, text, if (sipAccount == null) ImStatusData.OUTGOING_FAILED else ImStatusData.OUTGOING_DELIVERED)
        sipAccount?.let { sipPhone.messages.sendToRoom(it, room.chatKey.rawValue, text) }
    }

    /** Keeps a new message, or sets the status of the one that a resend sends again. */
    private fun store(conversationId: Long, externalId: String, text: String, status: Int) {
        // For an existing external id only the status changes; the text and time stay as first
        // stored.
        if (imData.getMessageByExternalId(externalId) == null) imData.addMessage(conversationId, externalId, text, System.currentTimeMillis(), status)
        else imData.setStatus(externalId, status)
    }

    fun setComposingMessage(conv: Conversation, account: Account, state: Boolean) {
        // Chat rooms get no typing notices, and the account is the one the caller passes rather
        // than the conversation's.
        val conversation = (conv as? Conversation.OneOnOne)?.entity ?: return
        val sipAccount = accounts.getSipAccount(account) ?: return
        (conversation.participants ?: "").split(",").filter { it.isNotBlank() }.forEach {
            sipPhone.messages.sendComposing(sipAccount, BuddyKeyUtils.getImAdressFromNewBuddyKey(it) ?: it, state)
        }
    }

    /** XMPP buddies can be taken into a group chat. */
    fun isGroupChatCapable(participants: String): Boolean = participants.split(",").all { it.startsWith("xmpp:") }

    /** Files go to one-on-one IM conversations, not to SMS. */
    fun canSendAFile(account: Account, conversation: Conversation): Boolean =
        (conversation as? Conversation.OneOnOne)?.entity?.kind.let { it == ImConversationData.Kind.Sip || it == ImConversationData.Kind.Xmpp }

    private fun reported(message: SipMessageSwitch.Message) {
        // Removing under the lock handles each SDK id only once; an id that is not tracked is
        // ignored.
        val (externalId, conversationId) = synchronized(sent) { sent.remove(message.id) } ?: return
        reportStatus(message, externalId, conversationId)
    }

    private fun reportStatus(message: SipMessageSwitch.Message, externalId: String, conversationId: Long) {
        // Any final status other than Delivered counts as failed.
        val delivered = message.status == SipMessageSwitch.Status.Delivered
        imData.setStatus(externalId, if (delivered) ImStatusData.OUTGOING_DELIVERED else ImStatusData.OUTGOING_FAILED)
        // Observers hear only of failures, with the SDK's code and reason.
        if (!delivered) observers.forEach { it.onDeliveryFailed(SipResponseCode(message.code), message.reason, ConversationId.OneOnOneId(conversationId)) }
    }

    private fun received(sipAccount: SipAccount, from: String, text: String, sms: Boolean) {
        val conversation = conversationFor(sipAccount, from, sms) ?: return
        val now = System.currentTimeMillis()
        // A message for the conversation on screen is stored as read and raises no unread event.
        val open = conversation.id == openConversationId
        val incoming = InstantMessageData(0, conversation.id, UUID.randomUUID().toString(), ImHelper.processIncomingMessage(text, null), now,
            if (open) ImStatusData.INCOMING else ImStatusData.INCOMING_UNREAD)
        // Only the newest message is fetched, so a duplicate is caught only when it repeats the
        // last incoming message.
        val last = imData.getNMessageWithOffsetForConversation(conversation.id, 0, 1).firstOrNull()
        if (last != null && MessageStatus.fromStatusId(last.status).flag == MessageFlag.INCOMING && ImHelper.isDuplicate(last, incoming)) return
        // The processed text from ImHelper is what gets stored and published, not the raw SDK
        // text.
        imData.addMessage(conversation.id, incoming.externalId, incoming.message, now, incoming.status)
        if (!open) unreadMessageReceived.onNext(conversation to incoming.message)
        // An arriving message clears the typing indicator even if the far end never sent a
        // composing-off notice.
        isComposingSource.observable.onNext(IsComposingEvent(ConversationId.OneOnOneId(conversation.id), false))
    }
}
