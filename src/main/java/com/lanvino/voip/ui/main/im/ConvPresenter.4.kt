package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.text.Editable
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.getAccountType
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

open class ConvPresenter : AbstractPresenter() {

    private  var chatRoom: ChatRoom? = null
    private var imConversationData: ImConversationData? = null

    private val conversationStateFlow: MutableStateFlow<Conversation?> = MutableStateFlow(null)

    private val _canSendMessageFlow: MutableStateFlow<Int> = MutableStateFlow(0)

    /**
     * Publishes a string resource id explaining why sending is blocked, or 0 when sending is
     * allowed. The first matching rule wins, so keyguard and registration checks take precedence
     * over per-feature settings.
     */
    fun recalculateCanSendMessage() {
        scope.launch {
            val errorResId: Int = when {
                getSystemServices().keyguardManager.isKeyguardLocked -> {
                    R.string.tCallQuickResponsesErrorHint
                }

                else -> {
                    val account = getAccount()
                    when {
                        // With no account, no error is shown until a conversation exists. This
                        // keeps a fresh screen from reporting a disabled account.
                        account == null -> when (getConversation() != null) {
                             true -> R.string.tIMAccountIsDisabled
                             false -> 0
                        }

                        account.state != ERegistrationState.Registered && isSmsType() -> getSMSIMPresenceErrorMsg()

                        // An unregistered Xmpp account does not block sending here; only non-Xmpp
                        // IM accounts must be registered.
                        account.state != ERegistrationState.Registered && isImType()
                                && account.type != EAccountType.Xmpp
                        -> R.string.tIMAccountIsDisabled

                        isImType() && account.type != EAccountType.Xmpp
                                && !account.getBool(EAccountSetting.IsIMPresence)
                        -> R.string.tIMAndPresenceDisabledForThisAccount

                        isSmsType() && !account.getBool(EAccountSetting.IsSMS)
                        -> R.string.tSmsDisabledForThisAccount

                        getChatRoom()?.kind == ChatRoom.Kind.ChatRoom && getChatRoom()?.isOffline == true
                        -> R.string.tUserLeftChatRoom

                        getChatRoom()?.kind == ChatRoom.Kind.GroupChat && getChatRoom()?.isOffline == true
                        -> R.string.tBuddiesGroupChatNotCapable

                        else -> 0
                    }
                }
            }
            _canSendMessageFlow.emit(errorResId)
        }
    }

    /**
     * A chat room takes precedence over conversation data. Returns an empty string when neither is
     * set.
     */
    fun getAccountUserAtDomain(): String {
        return when {
            chatRoom != null -> {
                chatRoom!!.accountId
            }

            imConversationData != null -> {
                imConversationData!!.accountId
            }

            else -> {
                ""
            }
        }
    }

    fun getAccount(): Account? {

        // Chat rooms are always resolved as Xmpp accounts. Conversations use the account type
        // derived from their data.
        return when {
            chatRoom != null -> {
                getAccounts().getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(
                    chatRoom!!.accountId, EAccountType.Xmpp))
            }

            imConversationData != null -> {
                getAccounts().getAccount(AccountsFilter.USER_AT_DOMAIN(
                    imConversationData!!.accountId, getAccountType(imConversationData!!)))
            }

            else -> {
                null
            }
        }
    }

    /**
     * Drafts are keyed by conversation id. Without an id, nothing is read and null is returned.
     */
    fun getLastUnsentMessage(): Editable? {
        val conversationId = getConversationId()
        return if (conversationId == null) null
        else getDrafts().retrieve(conversationId)
    }

    fun setLastUnsentMessage(lastUnsentMessage: Editable?) {
        val conversationId = getConversationId()
        if (conversationId != null) {
            getDrafts().store(conversationId, lastUnsentMessage)
        }
    }

    /**
     * Silently does nothing when there is no conversation or no matching account.
     */
    fun sendTypingNotification(typing: Boolean) {
        if (getConversation() != null) {
            val account = getAccount() ?: return
            getChatApi().setComposingMessage(
                conv = getConversation()!!,
                account = account, state = typing,
            )
        }
    }

    /**
     * The key check comes first because getLong returns 0 for a missing key. Without it, a
     * conversation with id 0 would wrongly match.
     */
    fun isSameId(bundle: Bundle): Boolean {
        return bundle.containsKey("CONVERSATION_ID")
                && bundle.getLong("CONVERSATION_ID") == getId()
    }

    fun canAddMoreParticipants(): Boolean {
        val account = getAccount() ?: return false

        if (account.state != ERegistrationState.Registered) {
            return false
        }

        if (chatRoom != null) {
            return when (chatRoom!!.kind) {
                ChatRoom.Kind.Collab, ChatRoom.Kind.ChatRoom -> false

                // Caps a group at 10 others. Members excluding self plus pending invites must
                // total fewer than 10: 6 members plus 3 invited (9) allows one more, while 10 does
                // not. The room must also be ACTIVE.
                ChatRoom.Kind.GroupChat -> chatRoom!!.members.removeSelf().plus(chatRoom!!.invited).size < 10
                    && chatRoom?.state == ChatRoomState.ACTIVE
            }

        } else if (imConversationData != null) {
            return when (imConversationData?.kind) {
                ImConversationData.Kind.Xmpp ->
                    getChatApi().isGroupChatCapable(imConversationData?.participants ?: "")

                ImConversationData.Kind.Sip,
                    ImConversationData.Kind.SmsApi, ImConversationData.Kind.Sms,  null -> false
            }
        }
        return false
    }

    open fun canCall(): Boolean {
        // Calling needs at least one active SIP account, and chat rooms are never callable.
        if (getAccounts().getAccounts(AccountsFilter.ACTIVE_SIP).isEmpty()) return false

        if (chatRoom != null) return false

        val imConversationData = imConversationData ?: return false
        return when (imConversationData.kind) {
            ImConversationData.Kind.Xmpp -> {
                val buddy = imConversationData.participants?.let { getBuddies().getBuddyByNewKey(it) }
                if (buddy != null) {
                    val vCard = (buddy as XmppBuddy).vCard
                    // An Xmpp buddy is callable only if its vCard lists a softphone or a phone
                    // number.
                    if (vCard.softphone.isNotEmpty() || vCard.phoneList.isNotEmpty()) return true
                }
                false
            }
            ImConversationData.Kind.SmsApi -> true
            ImConversationData.Kind.Sms -> {
                // SMS calls are offered only for one-to-one threads, meaning a single participant.
                ParticipantsSet(imConversationData.participants).size == 1
            }
            ImConversationData.Kind.Sip -> true
        }
    }

    fun getStartConferenceMenuItemVisible(): Boolean {
        return getCollaborationController().isCollabAvailable()
            && !getSettings().getStr(ESetting.CollabHostConferenceLink).isNullOrEmpty()
            && (chatRoom == null || !chatRoom!!.isOffline)
    }

    fun getInviteToCurrentConferenceMenuItemVisible(): Boolean {
        return getCollaborationController().isCollabAvailable()
            && !getSettings().getStr(ESetting.CollabHostConferenceLink).isNullOrEmpty()
            && getCollaborationController().isConferenceLive()
            && ParticipantManager.isCurrentUserModerator()
            && (chatRoom == null || !chatRoom!!.isOffline)
    }

    fun getQuickResponsesMenuItemVisible(): Boolean {
        val account = getAccount() ?: return false

        if (chatRoom != null) {
            return when (chatRoom!!.kind) {
                ChatRoom.Kind.ChatRoom, ChatRoom.Kind.GroupChat -> true
                ChatRoom.Kind.Collab -> false
            }
        } else if (imConversationData != null) {
            return when (imConversationData?.kind) {
                ImConversationData.Kind.Xmpp -> true
                // The SMS and SIP entries follow the account's SMS and IM/presence settings. Xmpp
                // is always shown.
                ImConversationData.Kind.SmsApi, ImConversationData.Kind.Sms -> account.getBool(EAccountSetting.IsSMS)
                ImConversationData.Kind.Sip -> account.getBool(EAccountSetting.IsIMPresence)
                null -> false
            }
        }
        return false
    }

    fun isDeleteConversationMenuItemVisible(): Flow<Boolean> {
        // Shown while no conversation is loaded yet. Once one is loaded, it is shown only if the
        // conversation has an imDataId. distinctUntilChanged suppresses repeated equal values.
        return conversationStateFlow.map { conversation ->
            if (conversation == null) return@map true

            return@map conversation.imDataId != null
        }
        .flowOn(Dispatchers.Default)
        .distinctUntilChanged()
    }

    fun isDeleteSelectedMessagesVisible() : Boolean
    {
         return  imConversationData != null
    }

    fun isDeleteChatRoomMenuItemVisible(): Boolean {
        // Only the owner of an active chat room may delete it.
        if (chatRoom?.kind == ChatRoom.Kind.ChatRoom
            && getChatApi().chatRoomApi.isChatRoomActive(chatRoom!!.chatKey)
            && chatRoom?.isUserOwner == true
        ) {
            return true
        }
        return false
    }

    fun isLeaveRoomMenuItemVisible(): Boolean {
        // Non-owners of an active room may leave it.
        if (chatRoom?.kind == ChatRoom.Kind.ChatRoom
            && getChatApi().chatRoomApi.isChatRoomActive(chatRoom!!.chatKey)
            && chatRoom?.isUserOwner == false
         ) {
            return true
        }
        // Any offline chat room can be left, whether or not the user owns it.
        if (chatRoom?.kind == ChatRoom.Kind.ChatRoom && chatRoom?.isOffline == true ) {
            return true
        }
        return false
    }
}
