package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.FindContactResult
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfBuddyPresenter
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import com.lanvino.voip.ui.main.im.filetransfer.dataprovider.InstantMessageDataProvider

/**
 * Presenter for one conversation screen. It tells the view what to do through Events, and most
 * actions end in a firePresenterEvent call rather than a return value.
 */
open class ConvPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        GO_UP, SELECT_CONVERSATION_IN_LIST,
        CONVERSATION_UPDATED, SET_INPUT_TEXT,
        TITLE_UPDATED, GO_TO_CONTACT_EDIT_SCREEN,
        GO_TO_ADD_XMPP_BUDDY_SCREEN, SHOW_XMPP_NUMBER_CHOOSER,
        ON_IM_ERROR, SHOW_TOAST, FORWARD_MESSAGES,
        START_CONVERSATION, CHAT_STATE_CHANGED,
        UPDATE_ACTION_BAR, CLEAR_SELECTION,
        SEND_TO_CLIPBOARD, SEND_SINGLE_MESSAGE_TO_CLIPBOARD,
        INVALIDATE_MENU, CLOSE_SEARCH_VIEW, SHOW_MAX_CALLS_REACHED_TOAST
    }

    private var chatRoom: ChatRoom? = null
    var contact: FindContactResult? = null
        private set
    private var imConversationData: ImConversationData? = null
    private val dataProvider: InstantMessageDataProvider
    //region Conversation actions
    open fun canSaveBuddy(): Boolean {
        // Chat rooms never offer "save buddy". Otherwise the peer must not already be a buddy and
        // the matching account must be Registered. SIP also needs the IsIMPresence account
        // setting.
        when {
            chatRoom != null -> return false
            imConversationData == null -> return false

            imConversationData!!.kind == ImConversationData.Kind.Xmpp -> {
                val buddy : Buddy? = imConversationData!!.participants?.let { buddies.getBuddyByNewKey(it)  }
                return buddy == null && accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData!!.accountId, EAccountType.Xmpp))?.state == ERegistrationState.Registered
            }

            imConversationData!!.kind == ImConversationData.Kind.Sip -> {
                val buddy : Buddy? = imConversationData!!.participants?.let { buddies.getBuddyByNewKey(it)  }
                val account = accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(imConversationData!!.accountId, EAccountType.Sip))
                return buddy == null && account != null && account.state == ERegistrationState.Registered &&
                        account.getBool(EAccountSetting.IsIMPresence)
            }
        }
        return false
    }
    open fun handleSaveBuddy() {
        // While own presence is offline, adding an XMPP buddy is refused with a toast before
        // anything else is checked.
        if( ownPresenceManager.presence.isStatusOffline && account?.type == EAccountType.Xmpp )
        {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBuddyAddUnabledWhenOffline))
            return
        }
        if (participantsSet.isEmpty()) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tAddXMPPBuddyFailure))
            return
        }
        // Only the first participant is used, so a multi-party conversation saves just that one.
        val pc = participantsSet.first() as Participant?
        if (pc == null) {
            return
        }
        val b = Bundle()
        account?.let {
            b.putString(ContactEditPresenter.KEY_ACCOUNT_IDENTIFIER, it.identifier )
        }
        if (pc.type == EAccountType.Sip) {
            b.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
            b.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.BUDDIES)
            b.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, pc.remoteAddress)
            // SIP buddies are opened with phone type -999. handleAddToExisting sends the same
            // value, so keep the two in step.
            b.putInt(ContactEditPresenter.KEY_PHONE_TYPE, -999)
            b.putString(ContactEditPresenter.KEY_DISPLAY_NAME, imConversationData?.displayName)
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, b)
        } else if (pc.type == EAccountType.Xmpp) {
            // The XMPP add screen reads these literal keys, not the ContactEditPresenter
            // constants.
            b.putString("KEY_REMOTE_ADDRESS", pc.remoteAddress)
            account?.let {
                b.putString("KEY_ACCOUNT_IDENTIFIER", it.identifier )
            }
            firePresenterEvent(Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, b)
        }
    }

    fun canSaveContact(): Boolean {
        // True only for an SMS conversation with no matched contact and exactly one participant.
        return isSmsType && contact == null && participantsSet.size == 1
    }

    fun canAddToExisting(): Boolean {
        return (type == ChatType.SIP || type == ChatType.SMS) && (canSaveBuddy() || canSaveContact())
    }

    fun handleSaveContact() {
        // A conversation with no participants returns without firing any event.
        val participants = imConversationData?.participants ?: return
        val participant = Participant(participants)
        when {
            isSmsType -> {
                val b = Bundle(4)
                b.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
                b.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.CONTACTS)
                b.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, participant.numberForContact)
                b.putInt(ContactEditPresenter.KEY_PHONE_TYPE, 2)
                firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, b)
            }
        }
    }

    fun handleAddToExisting(contactId: String) {
        val participants = imConversationData?.participants ?: return
        val participant = Participant(participants)
        when {
            participant.type == EAccountType.Sip -> {
                val b = Bundle(7)
                val account = accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(participant.account, EAccountType.Sip))
                account?.let { b.putString(ContactEditPresenter.KEY_ACCOUNT_IDENTIFIER, it.identifier ) }
                b.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
                b.putString("CONTACT_ID", contactId)
                b.putSerializable("ContactEditPresenter.CONTACT_TYPE", ContactEditPresenter.ContactType.BUDDIES)
                b.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, participant.remoteAddress)
                b.putInt(ContactEditPresenter.KEY_PHONE_TYPE, -999)
                firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, b)
            }
        }
    }

    open fun getBundleForContactDisplay(): Bundle? {
        // Group chats and chat rooms have no single contact to display, so callers get null.
        if (chatRoom?.kind == ChatRoom.Kind.GroupChat || isChatRoom) {
            return null
        } else if (isImType) {
            val buddy = buddyIfAvailable
            return buddy?.let { getBundleForContactDisplay(it) }
        } else contact?.let { res -> return getBundleForContactDisplay(res) }
        return null
    }

    private fun getBundleForContactDisplay(buddy: Buddy): Bundle {
        if (buddy is SipBuddy) {
            return ContactDisplayScreen.bundleForAndroidContact(buddy.contact);
        }
        if (buddy is XmppBuddy) {
            val b = Bundle()
            b.putString("XmppBuddyDisplayPresenter.KEY_BUDDY_ID", buddy.buddyKey)
            return b
        }
        // An unknown Buddy subclass is logged and gets an empty bundle, keeping the return
        // non-null.
        Log.bug("ConvPresenter", "Buddy..? $buddy");
        return Bundle()
    }

    private fun getBundleForContactDisplay(contact: FindContactResult): Bundle {
        return when (contact) {
            is FindContactResult.Xmpp -> getBundleForContactDisplay(contact.getBuddy())
            is FindContactResult.VoiceMail -> {
                Log.bug("ConvPresenter", "Can't display voice mail.");
                // Voice mail has no display screen. It is logged, and an Android-contact bundle is
                // still returned because this overload must not return null.
                return ContactDisplayScreen.bundleForAndroidContact("");
            }
            is FindContactResult.LocalContact -> ContactDisplayScreen.bundleForAndroidContact(contact.getContact())
            is FindContactResult.Ldap -> ContactDisplayScreen.bundleForLdapContact(contact.getLdapContact())
            is FindContactResult.Genband -> ContactDisplayScreen.bundleForGenbandContact(contact.getFriendDataObject().getUniqueIdentifier() ?: "")
        }
    }

    /**
     * A new list is built on every read, so callers may change it freely.
     */
    val participantList: ArrayList<String>
        get() = ArrayList(participantsSet.setOfBuddyKeys)
    //endregion

    //region Call actions
    fun call() {
        // The guards run in a fixed order: provisioning login, then a usable account, then the
        // call limit. Each one returns without placing a call.
        if (settings.getBool(ESetting.FeatureProvisioning) && provisioning.loginState != EProvisioningState.LoggedIn) {
            Log.w("ConvPresenter", "call - Trying to call when logged out");
            return;
        }

        if (!canCall()) {
            Log.w("ConvPresenter", "call - Trying to call with no registered accounts");
            return;
        }

        // The limit is reached when the count equals the setting. For example, with
        // MaxCallsAllowed 2 and 2 active calls, only the toast is shown.
        if (phoneCtrl.getCallCount() >= settings.getInt(ESetting.MaxCallsAllowed)) {
            firePresenterEvent(Events.SHOW_MAX_CALLS_REACHED_TOAST);
            return;
        }

        when {
            // SMS and SmsApi conversations are called through the same SIP path as Sip
            // conversations.
            imConversationData?.kind == ImConversationData.Kind.Sip || imConversationData?.kind == ImConversationData.Kind.Sms || imConversationData?.kind == ImConversationData.Kind.SmsApi -> {
                callInSipOrSmsConversation();
            }
            imConversationData?.kind == ImConversationData.Kind.Xmpp -> callXmppBuddy()
        }
    }

    open fun callInSipOrSmsConversation() {
        val participant = participantsSet.firstParticipantKey
        if (TextUtils.isEmpty(participant)) {
            return
        }
        val sipNumber = BuddyKeyUtils.getImAdressFromNewBuddyKey(participant)
        val name = conversationTitle

        var account = this.account
        // SMS_API conversations always use the primary account. Other kinds use it only when the
        // conversation has no account.
        if (type == ChatType.SMS_API) {
            account = accounts.getPrimaryAccount()
        }

        if(account == null) {
            account = accounts.getPrimaryAccount()
        }

        if(account == null) {
            return
        }

        // An error event fires only when the call fails and a last error is available. Otherwise
        // the failure is silent.
        if (!phoneCtrl.call(sipNumber, account, name, CallData.ECallType.Generic, "im")) {
            phoneCtrl.getLastError()?.let {
                firePresenterEvent(Events.ON_IM_ERROR, it)
            }
        }
    }
    private fun callXmppBuddy() {
        val buddy = buddyIfAvailable
        if (buddy == null) {
            Log.bug("ConvPresenter", "Buddy not found."); return
        }
        val xmppBuddy = buddy as? XmppBuddy
        if (xmppBuddy == null) {
            Log.bug("ConvPresenter", "Not an XMPP buddy."); return
        }
        val numbers = ChooseNumberOfBuddyPresenter.getNumbers(xmppBuddy)
        // With no numbers, the failure is only logged. With one number it is called directly, and
        // with more the user picks one.
        if (numbers.isEmpty()) {
            Log.e("ConvPresenter", "callXmppBuddy - unexpected case: xmpp buddy has no phone numbers");
        } else if (numbers.size == 1) {
            callXmppNumber(numbers[0]);
        } else if (numbers.size > 1) {
            firePresenterEvent(Events.SHOW_XMPP_NUMBER_CHOOSER, xmppBuddy);
        }
    }

    fun callXmppNumber(number: String?) {
        val buddy = buddyIfAvailable
        val xmppBuddy = if (buddy is XmppBuddy) buddy else null
        val displayName = xmppBuddy?.formattedNames?.getNameForDisplay() ?: ""
        // The primary account is always used here. The display name is empty when the buddy is not
        // an XmppBuddy.
        phoneCtrl.call(number, accounts.getPrimaryAccount(), displayName, "im")
    }

    //endregion
    fun validateConversation() {
        // This reads as (!isImType && chatRoom == null) || ImPresence. In that case, the screen
        // closes only for SMS with the Sms setting off. IM conversations and chat rooms close
        // whenever ImPresence is off.
        if (!isImType && chatRoom == null || settings.getBool(ESetting.ImPresence)) {
            if (isSmsType && !settings.getBool(ESetting.Sms)) {
                cleanAndGoUp()
            }
        } else {
            cleanAndGoUp()
        }
    }

    fun deleteSelectedMessages() {
        dataProvider.deleteSelectedMessages()
        // The file-transfer list is read after the delete call, so that call must leave the
        // selection intact. The !! throws if any entry lacks its message data.
        for (fileTransferMessage in dataProvider.selectedFileTransferMessages) {
            fileTransfer.rejectMessage(fileTransferMessage.instantMessageData!!)
        }

        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesDeleteSuccess));
    }

    fun deleteSelectedMessage(id: Long?) {
        if (id == null) {
            Log.bug("ConvPresenter", "Id us null")
            return
        }
        dataProvider.deleteMessageWithDbId(id);

        // Reject the transfer if the message is a file transfer.
        val m = imData.getMessageById(id)
        val fileTransferMessage = m?.takeIf(InstantMessageData::isTransfer)
        if (fileTransferMessage != null) {
            fileTransfer.rejectMessage(fileTransferMessage);
        }

        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessageDeleteSuccess));
    }



    fun copySelectedMessages(id: Long) {
        // The clipboard event fires only when a string came back. A null result shows the failure
        // toast instead.
        offloadLightWork {
            val selectedMessageAsString = dataProvider.getSelectedMessageAsString(id)
            if (selectedMessageAsString != null) {
                firePresenterEvent(Events.SEND_SINGLE_MESSAGE_TO_CLIPBOARD, selectedMessageAsString)
            } else {
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tFailedToCopyMessageClipboard))
            }
        }
    }

    fun handleDeleteConversation() {
        // The label lets return@presenter leave only this lambda.
        offloadLightWork ( presenter@{
            if (!TextUtils.isEmpty(imConversationData?.participants)) {
                // The "composing" indication is stopped before the conversation is deleted.
                phoneCtrl.imIsComposing(imConversationData?.participants as String, ESipimIsComposing.Stop)
            }
            // A negative result from deleteConversation counts as failure, so only the error toast
            // is shown.
            if (imData.deleteConversation(imConversationData) < 0) {
                uiThread { firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesDeleteError)) }
                return@presenter
            }

            uiThread { firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesDeleteSuccess)) }
        })
    }

}
