package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.Conversation
import com.lanvino.common.controller.im.ConversationId
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.sip.SipResponseCode
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.RoundedBackgroundSpan
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.filetransfer.dataprovider.InstantMessageDataProvider
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.Subject
import java.util.concurrent.TimeUnit

open class ConvPresenter : AbstractPresenter() {
    companion object {
        const val KEY_CONVERSATION_TYPE = "CONVERSATION_TYPE"
        const val KEY_CHAT_ACCOUNT_IDENTIFIER = "KEY_CHAT_ACCOUNT_IDENTIFIER"

        private const val TAG = "ConvPresenter"
    }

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
        UPDATE_ACTION_BAR,
        CLEAR_SELECTION,
        SEND_TO_CLIPBOARD,
        SEND_SINGLE_MESSAGE_TO_CLIPBOARD,
        INVALIDATE_MENU,
        CLOSE_SEARCH_VIEW,
        SHOW_MAX_CALLS_REACHED_TOAST,
    }

    private var imConversationData: ImConversationData? = null
    private var chatRoom: ChatRoom? = null
    private var addParticipantsDisposable: Disposable? = null

    private var mConversationTitle: String = ""

    /**
     * A BehaviorProcessor replays its most recent signal to each new subscriber. Once any
     * participant's presence has changed, a later subscriber to the flowables builds its text
     * right away.
     */
    private val buddiesChangeProcessor: BehaviorProcessor<GenericSignal> = BehaviorProcessor.create()

    private lateinit var conversationUpdatedSubject: Subject<Conversation>
    private lateinit var mDataProvider: InstantMessageDataProvider

    fun forwardSMSMessageTo(numbers: ArrayList<PhoneNumber>, id: Long) {
        val message = mDataProvider.getSelectedMessageAsString(id)
        // If there is no message text for this id, nothing is forwarded and no event fires.
        if (message != null) {
            forwardSMSTo(numbers, message)
        }
    }

    fun forwardSelectedSMSMessagesTo(numbers: java.util.ArrayList<PhoneNumber>) {
        val message = mDataProvider.getSelectedMessagesAsString()
        forwardSMSTo(numbers, message.text)
    }

    private fun forwardSMSTo(
        rawSMSNumbers: java.util.ArrayList<PhoneNumber>,
        message: String,
    ) {
        offloadLightWork {
            val activeSmsAccounts = accounts.getAccounts(AccountsFilter.ACTIVE_SMS)
            // Forwarding needs exactly one active SMS account. With none or several, the selection
            // is cleared and a toast is shown instead.
            val account = if (activeSmsAccounts.size == 1) activeSmsAccounts[0] else null
            if (account == null) {
                firePresenterEvent(Events.CLEAR_SELECTION)
                firePresenterEvent(
                    Events.SHOW_TOAST,
                    getString(R.string.tNoActiveSmsAccount)
                )
            } else {
                val args = Bundle()
                // An SmsApi account opens an SMS_API conversation. Every other SMS account type
                // opens a plain SMS conversation.
                if (account.type == EAccountType.SmsApi) {
                    args.putInt(KEY_CONVERSATION_TYPE, ChatType.SMS_API.typeId)
                } else {
                    args.putInt(KEY_CONVERSATION_TYPE, ChatType.SMS.typeId)
                }
                args.putString(KEY_CHAT_ACCOUNT_IDENTIFIER, account.getIdentifier())
                args.putParcelableArrayList(
                    "RAW_SMS_NUMBERS",
                    rawSMSNumbers
                )
                args.putString("INPUT_TEXT", message)
                firePresenterEvent(Events.FORWARD_MESSAGES, args)
            }
        }
    }

    fun addParticipants(buddyList: Collection<XmppBuddy>) {
        if (!canAddMoreParticipants()) {
            firePresenterEvent(Events.SHOW_TOAST, R.string.tAddParticipantFailed)
            return
        }
        if (chatRoom?.kind == ChatRoom.Kind.GroupChat) {
            // Group chats of any other type are left unchanged and show no message.
            if (chatRoom?.type == ChatType.PCR_GROUPCHAT.typeId) {
                val toAdd = buddyList.map { it.getKey().jid }
                if (!chatApi.chatRoomApi.addParticipantsToGroupChat(chatRoom!!, toAdd)) {
                    firePresenterEvent(Events.SHOW_TOAST, R.string.tSomethingWrongTryAgain)
                }
            }
        } else {
            // Disposes of any earlier pending group-chat creation, so its late result cannot fire
            // a second START_CONVERSATION.
            addParticipantsDisposable?.dispose()
            // The new group holds the chosen buddies plus everyone already in this conversation.
            addParticipantsDisposable = chatApi.chatRoomApi.createGroupChat(buddyList.map { it.buddyKey } + participantsSet.map{ it.key } )
                .subscribe({ result ->
                    when (result) {
                        is ChatRoomApiImpl.StartNewGroupChatResult.Success -> {
                            val args = Bundle()
                            args.putLong("CHAT_ROOM", result.chatRoom.id)
                            firePresenterEvent(Events.START_CONVERSATION, args)
                        }
                        is ChatRoomApiImpl.StartNewGroupChatResult.Error -> toaster.toastLongWhenInForeground(result.message)
                        ChatRoomApiImpl.StartNewGroupChatResult.Timeout -> toaster.toastLongWhenInForeground(getString(R.string.tOperationHasTimedOut))
                    }
                }, { Log.fail(TAG, it) })
        }

    }

    fun remoteSyncEnabled(): Boolean {
        // Needs an XMPP conversation, a registered account, and the setting explicitly true. A
        // null account or a null setting gives false.
        return imConversationData?.type == ChatType.XMPP.typeId && account?.state == ERegistrationState.Registered && (account?.getBool(EAccountSetting.RemoteSyncEnabled) == true)
    }

    private fun cleanAndGoUp() {
        // release data
        mConversationTitle = ""
        clean()
        // go up
        Log.getCallerStackStr(20)
        firePresenterEvent(Events.GO_UP)
    }

    private fun ownerSettingsChanged() {
        cleanAndGoUp()
    }

    private fun settingsChanged(changedSettings: Set<ESetting>) {
        if (changedSettings.contains(ESetting.ImPresence)) {
            // Reacts only when presence has just been turned off. Any chat room is closed, but a
            // plain conversation is closed only if it is XMPP or SIP.
            if (!settings.getBool(ESetting.ImPresence)) {
                if (chatRoom != null) {
                    firePresenterEvent(Events.GO_UP)
                } else if (imConversationData != null) {
                    val kinds = setOf(ImConversationData.Kind.Xmpp, ImConversationData.Kind.Sip)
                    if (kinds.contains(imConversationData!!.kind)) {
                        firePresenterEvent(Events.GO_UP)
                    }
                }
            }
        }
        // Turning SMS off closes only SMS and SmsApi conversations.
        if (changedSettings.contains(ESetting.Sms) && !settings.getBool(ESetting.Sms)) {
            if (imConversationData != null) {
                val kinds = setOf(ImConversationData.Kind.Sms, ImConversationData.Kind.SmsApi)
                if (kinds.contains(imConversationData!!.kind)) {
                    firePresenterEvent(Events.GO_UP)
                }
            }
        }
    }

    private fun onChatDeliveryFailed(responseCode: SipResponseCode, statusText: String?, buddyId: ConversationId.OneOnOneId) {
        // Shows a toast only for the one-on-one conversation currently on screen.
        if (conversationId == buddyId) {
            firePresenterEvent(Events.SHOW_TOAST, "${getString(R.string.tMessageDeliveryFailed)}: ${responseCode.code} - $statusText")
        }
    }

    private fun handleBuddyPresenceChanged(buddy: Buddy) {
        // Presence changes from buddies who are not in this conversation are ignored.
        if (participantsSet.containtsBuddyKey(buddy.buddyKey)) {
            firePresenterEvent(Events.UPDATE_ACTION_BAR)
            buddiesChangeProcessor.onNext(GenericSignal)

        }
    }

    private fun onAccountsChanged(changes: AccountsChangeInfo) {
        val allChangedAccounts = changes.addedAccounts + changes.removedAccounts + changes.updatedAccounts
        // Adding, removing or updating the current account all refresh the chat state. With no
        // account, this does nothing.
        if (account != null && allChangedAccounts.contains(account)) {
            firePresenterEvent(Events.CHAT_STATE_CHANGED)
        }
    }

    fun getParticipantsText(): CharSequence {
        // A PCR group chat shows every participant as inactive unless the room is ACTIVE. Other
        // types use only each participant's offline flag.
        val canShowActive = when (type) {
            ChatType.PCR_GROUPCHAT -> chatRoom?.state == ChatRoomState.ACTIVE
            else -> true
        }
        val builder = SpannableStringBuilder(context.getString(R.string.tTo))
        for (participant in participantsSet.list) {
            // A matching contact's display name takes priority over the participant's own name.
            val nickname = findContactByNumber(participant.remoteAddress)?.displayName ?: participant.name

            // The leading and trailing spaces give padding inside the rounded background.
            val str = SpannableString(" $nickname ")
            str.setSpan(
                RoundedBackgroundSpan(
                    context,
                    if (participant.isOffline || !canShowActive) R.color.participant_background_inactive_color else R.color.participant_background_active_color,
                    R.color.black
                ), 0, str.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Two spaces separate each participant chip from the one before it.
            builder.append("  ").append(str)
        }
        return builder
    }


    /**
     * Conversation updates and buddy presence signals both become a GenericSignal, so either one
     * rebuilds the text. LATEST keeps only the newest pending conversation update, and the 100 ms
     * debounce on the computation scheduler turns a burst of changes into a single rebuild.
     */
    val participantsTextFlowable: Flowable<CharSequence>
        get() = conversationUpdatedSubject
            .toFlowable(BackpressureStrategy.LATEST)
            .map { GenericSignal }
            .mergeWith(buddiesChangeProcessor)
            .observeOn(Schedulers.computation())
            .map { getParticipantsText() }
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())

    fun getParticipantNames(): String {
        // Uses the contact's display name when a contact matches, and otherwise a nickname derived
        // from the address.
        val result = participantsSet.list.map { it.remoteAddress }.map { it to findContactByNumber(it) }.map { if (it.second != null) it.second!!.displayName else Participant.getNickName(it.first) }
        return ParticipantsSet.getShortParticipantList(context, result)
    }

    fun getParticipantName(addr: String): String? {
        val ret = findContactByNumber(addr)
        return if (ret != null) ret.displayName else Participant.getNickName(addr)
    }

    val participantNamesFlowable: Flowable<String>
        get() = conversationUpdatedSubject
            .toFlowable(BackpressureStrategy.LATEST)
            .map { GenericSignal }
            .mergeWith(buddiesChangeProcessor)
            .observeOn(Schedulers.computation())
            .map { getParticipantNames() }
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
}
