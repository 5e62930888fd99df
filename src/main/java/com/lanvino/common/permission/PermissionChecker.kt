package com.lanvino.common.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Whether the app holds Android's permissions. */
class PermissionChecker(private val context: Context) {
    val accessFineLocation: Boolean
        get() = isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)

    val accessCoarseLocation: Boolean
        get() = isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /** The permissions that the user grants in the system settings rather than in a dialog. */
    class SpecialPermissions(private val context: Context) {
        fun canDrawOverlays(): Boolean = android.provider.Settings.canDrawOverlays(context)
    }

    fun getSpecialPermissions(): SpecialPermissions = SpecialPermissions(context)

    fun isPermissionGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
