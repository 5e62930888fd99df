package com.lanvino.common.permission

/** Runs one of two actions, depending on whether a permission is granted. */
class PermissionHelper(private val checker: PermissionChecker) {
    fun executeDependingOnPermission(permission: String, granted: () -> Unit, denied: () -> Unit, requestCode: Int, explanation: String) {
        if (checker.isPermissionGranted(permission)) granted() else denied()
    }
}
