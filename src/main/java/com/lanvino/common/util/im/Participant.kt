package com.lanvino.common.util.im

import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.SipAddressUtils

/** A party of a conversation, named by its buddy key: xmpp:… is an XMPP buddy, sms:… a number, any other a SIP one. */
class Participant(val key: String) {
    val type: EAccountType
        get() = if (key.startsWith("xmpp:")) EAccountType.Xmpp else EAccountType.Sip

    /** The address without its scheme. */
    val remoteAddress: String
        get() = key.substringAfter(':')

    val numberForContact: String
        get() = remoteAddress.substringBefore('@')

    /** The account of a SIP address is its domain. */
    val account: String
        get() = remoteAddress.substringAfter('@', "")

    val name: String
        get() = BriaGraph.findContactByNumber.apply(key)?.displayName ?: numberForContact

    val isOffline: Boolean
        get() = BriaGraph.buddies.getBuddyByNewKey(key)?.isOnline != true

    companion object {
        fun getNickName(address: String): String = SipAddressUtils.getUser(address)
    }
}

object SdkStringCutter {
    /** At most [max] characters, not splitting a surrogate pair. */
    fun truncate(text: String, max: Int): String =
        if (text.length <= max) text else text.substring(0, if (Character.isHighSurrogate(text[max - 1])) max - 1 else max)
}
