package com.lanvino.common.util

import android.content.Context
import android.provider.Settings.Secure
import java.security.MessageDigest

object Utils {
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
