package com.lanvino.common.modules

import android.content.Context
import android.content.pm.ApplicationInfo

/** How this build of the client is configured. */
class ClientConfig(private val context: Context) {
    /** A debuggable build runs in debug mode. */
    fun isDebugMode(): Boolean = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
