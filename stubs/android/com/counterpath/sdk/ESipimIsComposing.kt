/* Stand-in for the SIP SDK's typing state of SIP IM (see SipMessageSwitch). */
package com.counterpath.sdk

enum class ESipimIsComposing { Start, Stop }
