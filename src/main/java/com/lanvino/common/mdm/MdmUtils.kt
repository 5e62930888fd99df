package com.lanvino.common.mdm

/** Device management policies. No device manager sets a policy on this build, so none is enforced. */
object MdmUtils {
    fun isDataLeakagePolicyEnforced(): Boolean = false
}
