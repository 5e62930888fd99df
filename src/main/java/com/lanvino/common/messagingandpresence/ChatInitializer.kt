/*
 * The lookup in parse runs inside fromCallable, so it happens on subscription and on the
 * subscriber's thread, and an exception reaches the subscriber as onError. Keys are checked in a
 * fixed order: a bundle holding both CONVERSATION_ID and CHAT_ROOM is read as a conversation.
 */
package com.lanvino.common.messagingandpresence

import android.os.Bundle
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.ImData
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.branding.EAccountType
import io.reactivex.Observable

/**
 * Finds the conversation that a bundle names: by CONVERSATION_ID, CHAT_ROOM, or BUDDY_IDS or
 * RAW_SMS_NUMBERS with CONVERSATION_TYPE (and KEY_CHAT_ACCOUNT_IDENTIFIER), making it if needed.
 */
class ChatInitializer(private val imData: ImData, private val chatApi: ChatApi, private val accounts: Accounts) {
    /**
     * parse sets at most one of the two fields.
     */
    class Result(val chatRoom: ChatRoom?, val imConversationData: ImConversationData?) {
        val parsed: Boolean
            get() = chatRoom != null || imConversationData != null
    }

    /**
     * True when any starting key is present; the values are not checked to lead to a chat.
     */
    fun isValid(bundle: Bundle): Boolean = listOf("CONVERSATION_ID", "CHAT_ROOM", "BUDDY_IDS", "RAW_SMS_NUMBERS").any { bundle.containsKey(it) }

    fun parse(bundle: Bundle): Observable<Result> = Observable.fromCallable {
        when {
            bundle.containsKey("CONVERSATION_ID") -> Result(null, imData.getConversationById(bundle.getLong("CONVERSATION_ID")))
            bundle.containsKey("CHAT_ROOM") -> Result(imData.chatRepo.getChatRoom(bundle.getLong("CHAT_ROOM")), null)
            else -> {
                val type = ChatType.typeFromInt(bundle.getInt("CONVERSATION_TYPE"))
                // BUDDY_IDS wins over RAW_SMS_NUMBERS. Each phone number becomes an sms: key and
                // null numbers are dropped, so numbers 555 and null give [sms:555]. Keys a and b
                // are joined as a,b.
                val keys = bundle.getStringArrayList("BUDDY_IDS")
                    ?: bundle.getParcelableArrayList<PhoneNumber>("RAW_SMS_NUMBERS")?.mapNotNull { it.number?.let { n -> "sms:$n" } }
                val account = account(type, bundle.getString("KEY_CHAT_ACCOUNT_IDENTIFIER"))
                // No keys, an empty list or no account gives both fields null, so parsed is false.
                Result(null, if (keys.isNullOrEmpty() || account == null) null
                else imData.getOrCreateConversation(type, keys.joinToString(","), account.identifier))
            }
        }
    }

    /**
     * An explicit identifier matches any account that has it, active or not. Otherwise XMPP takes
     * the first active XMPP account, SMS types take the active SMS account, and every other type
     * takes the active SIP account.
     */
    private fun account(type: ChatType, identifier: String?): Account? = when {
        identifier != null -> accounts.getAccounts().firstOrNull { it.identifier == identifier }
        type == ChatType.XMPP -> accounts.getAccounts().firstOrNull { it.isActive && it.type == EAccountType.Xmpp }
        type.isSMS -> accounts.getAccount(AccountsFilter.ACTIVE_SMS)
        else -> accounts.getAccount(AccountsFilter.ACTIVE_SIP)
    }
}
