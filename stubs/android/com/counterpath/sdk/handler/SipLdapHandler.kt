/* Stand-in for the SIP SDK's LDAP handler (see SipLdapApi): told of what an LDAP client does. */
package com.counterpath.sdk.handler

import com.counterpath.sdk.SipLdapApi
import com.counterpath.sdk.pb.Ldap

interface SipLdapHandler {
    fun onLdapData(api: SipLdapApi?, evt: Ldap.onLdapDataEvent)
    fun onStateChanged(api: SipLdapApi?, evt: Ldap.onStateChangedEvent)
    fun onError(api: SipLdapApi?, evt: Ldap.onErrorEvent)

    /** Does nothing for each event; a handler overrides those it wants. */
    open class SipLdapHandlerAdapter : SipLdapHandler {
        override fun onLdapData(api: SipLdapApi?, evt: Ldap.onLdapDataEvent) {}
        override fun onStateChanged(api: SipLdapApi?, evt: Ldap.onStateChangedEvent) {}
        override fun onError(api: SipLdapApi?, evt: Ldap.onErrorEvent) {}
    }
}
