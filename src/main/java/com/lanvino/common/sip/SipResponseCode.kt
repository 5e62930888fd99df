package com.lanvino.common.sip

/** A SIP response code, as a delivery report carries it. */
class SipResponseCode(val code: Int)
