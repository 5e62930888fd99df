/*
 * Holds the state of the XSI call services, one data class per document that XsiParser reads and
 * XsiSerializer writes, each field an element of the same name; the defaults equal what the parser
 * gives for a missing element.
 */
package com.lanvino.common.util.broadworks.`object`

data class CallForwardingAlways(val active: Boolean = false, val forwardToPhoneNumber: String = "", val ringSplash: Boolean = false)

data class CallForwardingBusy(val active: Boolean = false, val forwardToPhoneNumber: String = "")

/**
 * Three rings is also what parseCallForwardingNoAnswer falls back to when numberOfRings is missing
 * or not a number.
 */
data class CallForwardingNoAnswer(val active: Boolean = false, val forwardToPhoneNumber: String = "", val numberOfRings: Int = 3)

data class DoNotDisturb(val active: Boolean = false, val ringSplash: Boolean = false)

data class RemoteOffice(val active: Boolean = false, val remoteOfficeNumber: String = "")

/** Simultaneous ring: the addresses that ring along with the user's phone. */
data class SimultaneousRingPersonal(val active: Boolean = false, val simRingLocations: List<String> = emptyList())
