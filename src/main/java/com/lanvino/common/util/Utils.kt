package com.lanvino.common.util

import android.content.Context
import android.provider.Settings.Secure
import java.security.MessageDigest

object Utils {
    /** The ringtone that the app brings along, as a URI. */
    @JvmStatic
    fun getAppRingtoneUriStr(context: Context): String = "android.resource://" + context.packageName + "/raw/ringtone"

    object Build {
        /** The label of the application, as the launcher shows it. */
        @JvmStatic
        fun getApplicationName(context: Context): String =
            context.applicationInfo.loadLabel(context.packageManager).toString()
    }

    object System {
        @JvmStatic
        fun isChromebook(context: Context): Boolean =
            context.packageManager.hasSystemFeature("org.chromium.arc.device_management")

        @JvmStatic
        fun isOppoDevice(): Boolean = android.os.Build.MANUFACTURER.equals("OPPO", ignoreCase = true)

        @JvmStatic
        fun isOnePlusDevice(): Boolean = android.os.Build.MANUFACTURER.equals("OnePlus", ignoreCase = true)

        /** MIUI draws its own dark overlay over apps; the app then must not be forced dark. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun isMiuiOverlay(context: Context): Boolean =
            android.os.Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)

        /** The device's Android id, hashed (SHA-256, hex), so the id itself never leaves the device. */
        @JvmStatic
        fun getHashedDeviceId(context: Context): String {
            val id = Secure.getString(context.contentResolver, Secure.ANDROID_ID).orEmpty()
            return MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }
}
