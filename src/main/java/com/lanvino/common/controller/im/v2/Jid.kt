package com.lanvino.common.controller.im.v2

/** An XMPP address, user@domain with an optional /resource. */
data class Jid(val rawValue: String) {
    val userAtDomain: String
        get() = rawValue.substringBefore('/')

    companion object {
        fun fromString(value: String): Jid = Jid(value.removePrefix("xmpp:"))
    }
}
