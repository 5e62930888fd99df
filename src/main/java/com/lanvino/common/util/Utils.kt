package com.lanvino.common.util

import android.content.Context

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
    }
}
