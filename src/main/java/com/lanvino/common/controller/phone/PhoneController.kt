package com.lanvino.common.controller.phone

import com.counterpath.sdk.ESipimIsComposing
import com.lanvino.common.sdkwrapper.CallData
import android.content.Context
import com.counterpath.sdk.SipConversation
import com.counterpath.sdk.SipPhone
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState
import com.lanvino.common.controller.phone.callsapi.CallsApiExistenceNotifier
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.feature.AddGpsSipHeader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.genband.ssd.GenbandCallMode

/**
 * Places and keeps the app's calls on the SIP stack. A call that can't be placed leaves the reason
 * in [lastError].
 */
class PhoneController(
    private val context: Context,
    private val accounts: Accounts,
    private val sipPhone: SipPhone,
    private val settings: ISettingsReader<ESetting>,
    private val addGpsSipHeader: AddGpsSipHeader,
) {
    class CallError(val description: String)

    private val calls = LinkedHashMap<Int, Pair<CallInfo, SipConversation>>()

    var lastError: CallError? = null
        private set

    /** The number that the dialer keeps while the user leaves it. */
    var savedDialerNumber: String = ""

    /** The call mode that the last Genband call was placed in. */
    var genbandSpecificCallCode = GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_VOIP

    /** The number of the last call placed, or of the last call received. */
    var lastCalledNumber: String = ""
        private set
    private var lastReceivedNumber: String? = null

    val callCount: Int
        get() = calls.size

    val callList: List<CallInfo>
        get() = calls.values.map { it.first }

    /** The calls as listeners see them; each change of a call is told through it. */
    val callsApi: CallsApiImpl = CallsApiImpl(this)

    /** The connected call, or else the newest one. */
    val activeCall: CallInfo?
        get() = callList.lastOrNull { it.state == ECallState.ACTIVE } ?: callList.lastOrNull()

    init {
        sipPhone.addHandler(object : SipPhone.Handler {
            override fun onConversationChanged(conversation: SipConversation) = onChanged(conversation)
        })
        CallsApiExistenceNotifier.created(callsApi)
    }

    /** Calls [number] (a number or user, or user@domain) from [account], or from the primary account when null. */
    fun call(number: String?, account: Account?, displayName: String, origin: String): Boolean {
        Log.d(TAG, "call from $origin")
        lastError = null
        val from = account ?: accounts.getPrimaryAccount()
        val sipAccount = from?.let { accounts.getSipAccount(it) }
        if (from == null || sipAccount == null) return fail(R.string.tNoAccountActive)
        if (from.state != ERegistrationState.Registered) return fail(R.string.tAccountNotRegistered)
        if (number.isNullOrBlank()) return fail(R.string.tInvalidNumber)
        val address = "sip:" + if (number.contains('@')) number else number + "@" + from.getStr(EAccountSetting.Domain)
        val isEmergencyNumber = settings.getList(ESetting.EmergencyNumbers, String::class.java)?.contains(number) == true
        addGpsSipHeader.updateLocation()
        val headers = addGpsSipHeader.headersToAdd(isEmergencyNumber).associate { (it.header ?: "") to (it.value ?: "") }
        val conversation = sipPhone.startCall(sipAccount, address, headers)
        // A call with no name is shown by its number, as a received one is.
        val call = CallInfo(conversation.handle, from, address, displayName.ifEmpty { number }, false)
        calls[conversation.handle] = call to conversation
        callsApi.callAdded(call)
        lastCalledNumber = number
        return true
    }

    /** Calls [number] as a call of [callType]. */
    fun call(number: String?, account: Account?, displayName: String?, callType: CallData.ECallType, origin: String): Boolean =
        call(number, account, displayName ?: "", origin)

    /** The SIP stack here carries no video, so a video call is placed as a call. */
    fun callVideo(number: String, account: Account?, displayName: String, origin: String): Boolean =
        call(number, account, displayName, CallData.ECallType.Video, origin)

    /** Tells [address] whether the primary account is typing to it. */
    fun imIsComposing(address: String, state: ESipimIsComposing) {
        val sipAccount = accounts.getPrimaryAccount()?.let { accounts.getSipAccount(it) } ?: return
        sipPhone.messages.sendComposing(sipAccount, address.substringAfter(':'), state == ESipimIsComposing.Start)
    }

    fun prefixCall(number: String, account: Account?, displayName: String?, origin: String): Boolean {
        val prefix = (account ?: accounts.getPrimaryAccount())?.getStr(EAccountSetting.DialPrefix) ?: ""
        return call(prefix + number, account, displayName ?: "", origin)
    }

    /** Calls [number] back, or the last caller when no number is given. */
    fun callBack(number: String?): Boolean {
        val target = number?.takeIf { it.isNotBlank() } ?: lastReceivedNumber
            ?: return fail(R.string.tNothingToCallBack)
        return call(target, null, "", "callback")
    }

    /** Joins the account's meet-me conference; the error text, or null when the call is placed. */
    fun meetMeConference(account: Account?): String? =
        callFeature(account, EAccountSetting.GenbandMeetMeNumber, R.string.tMeetMeNotConfigured)

    /** Calls the account's voicemail; the error text, or null when the call is placed. */
    fun callVoiceMail(account: Account): String? =
        callFeature(account, EAccountSetting.VoiceMailNumber, R.string.tNoVoiceMailNumber)

    /** Pulls the account's call from another device to this one with the call pull code. */
    fun pullCall(account: Account): Boolean = callFeature(account, EAccountSetting.PullCallCode, R.string.tPullCallFailed) == null

    /** Moves the account's cellular call to VoIP with the push code. */
    fun pushToVoIP(account: Account?) {
        callFeature(account, EAccountSetting.PushToVoipCode, R.string.tUnknownError)
    }

    /** Calls the feature number that [setting] holds for [account]; the error text, or null. */
    fun callFeature(account: Account?, setting: EAccountSetting, notConfigured: Int): String? {
        if (account == null) return context.getString(R.string.tNoAccountActive)
        val number = account.getStr(setting)
        if (number.isEmpty()) return context.getString(notConfigured)
        return if (call(number, account, "", setting.name)) null else lastError?.description
    }

    fun sendDtmf(callId: Int, digits: String) {
        calls[callId]?.second?.sendDtmf(digits)
    }

    fun hangup(callId: Int) {
        calls[callId]?.second?.end()
    }

    /** Declines an incoming call. */
    fun incomingVoipCallDeclined(callId: Int) = hangup(callId)

    /** Answers an incoming call. */
    fun answer(callId: Int) {
        calls[callId]?.second?.answer()
    }

    private fun onChanged(conversation: SipConversation) {
        if (conversation.state == SipConversation.State.Ended) {
            calls.remove(conversation.handle)?.let {
                callsApi.callEnded(it.first)
                putInCallLog(it.first)
            }
            return
        }
        val known = calls[conversation.handle]?.first
        // call() keeps the calls that it places.
        if (known == null && !conversation.incoming) return
        val call = known ?: run {
            val account = accounts.getAccounts().firstOrNull { accounts.getSipAccount(it) === conversation.account }
            val number = conversation.remoteAddress.removePrefix("sip:").substringBefore('@')
            lastReceivedNumber = number
            CallInfo(conversation.handle, account, conversation.remoteAddress, number, true).also {
                calls[conversation.handle] = it to conversation
            }
        }
        if (conversation.state == SipConversation.State.Connected) call.state = ECallState.ACTIVE
        call.isRemoteHold = conversation.remoteHeld
        if (known == null) callsApi.callAdded(call) else callsApi.callUpdated(call)
    }

    /** A call that ended goes into the call log; an incoming call never answered as missed. */
    private fun putInCallLog(call: CallInfo) {
        val entity = CallLogEntity().apply {
            callType = when {
                call.isConference -> CallType.CONFERENCE
                !call.isIncoming -> CallType.PLACED
                call.state == ECallState.ACTIVE -> CallType.RECEIVED
                else -> CallType.MISSED
            }
            date = call.startTime
            owner = BriaGraph.getSettings().owner ?: ""
            number = call.searchData
            name = call.remoteDisplayName
        }
        BriaGraph.callLogRepo.put(entity).subscribe({}, { Log.fail(TAG, "Call log put failed", it) })
    }

    private fun fail(message: Int): Boolean {
        lastError = CallError(context.getString(message))
        return false
    }

    companion object {
        private const val TAG = "PhoneController"
    }
}
