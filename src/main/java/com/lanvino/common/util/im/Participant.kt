package com.lanvino.common.util.im

import com.lanvino.common.controller.settings.branding.EAccountType

/** A party of a conversation, named by its buddy key: xmpp:… is an XMPP buddy, any other a SIP one. */
class Participant(val key: String) {
    val type: EAccountType
        get() = if (key.startsWith("xmpp:")) EAccountType.Xmpp else EAccountType.Sip
}
