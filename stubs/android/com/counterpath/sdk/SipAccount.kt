/* Stand-in for the SIP SDK's account (see SipPhone): the registration that the phone keeps in memory. */
package com.counterpath.sdk

class SipAccount(val user: String, val domain: String, val password: String) {
    enum class State { Unregistered, Registered, Failed }

    var state = State.Unregistered
        internal set
}
