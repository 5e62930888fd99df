package com.lanvino.common.util

/** Helpers for SIP addresses (user@domain). */
object SipAddressUtils {
    /** The address without its "sip:" scheme. */
    @JvmStatic
    fun unSipify(address: String): String = address.removePrefix("sip:")

    /** The address without its "@domain" part. */
    @JvmStatic
    fun removeDomain(address: String): String = address.substringBefore('@')

    /** The domain of the address (after "@"), without its ":port" when [removePort]; empty without a domain. */
    @JvmStatic
    fun getDomain(address: String, removePort: Boolean): String =
        address.substringAfter('@', "").let { if (removePort) it.substringBefore(':') else it }
    /** The user part of an address, without a scheme or a domain. */
    @JvmStatic
    fun getUser(address: String): String = removeDomain(address.substringAfter(':'))
}
