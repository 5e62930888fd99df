package com.lanvino.common.util

/** Helpers for SIP addresses (user@domain). */
object SipAddressUtils {
    /** The address without its "@domain" part. */
    @JvmStatic
    fun removeDomain(address: String): String = address.substringBefore('@')

    /** The user part of an address, without a scheme or a domain. */
    @JvmStatic
    fun getUser(address: String): String = removeDomain(address.substringAfter(':'))
}
