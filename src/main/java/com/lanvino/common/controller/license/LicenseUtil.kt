package com.lanvino.common.controller.license

import android.content.Context

object LicenseUtil {
    /** The base licence the app holds: no licence is installed in this build. */
    @JvmStatic
    fun getAppBaseLicenseType(context: Context): EBaseLicenseType = EBaseLicenseType.eNone
}
