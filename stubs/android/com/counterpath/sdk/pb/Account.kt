/* Stand-in for the SIP SDK's account messages (see SipPhone): the SIP header that a call carries. */
package com.counterpath.sdk.pb

class Account {
    class SipHeader {
        var header: String? = null
        var value: String? = null
    }
}
