package com.lanvino.common.controller.phone.telecom

import android.content.Context
import android.net.Uri
import android.telecom.TelecomManager
import com.lanvino.common.util.Log

/** Android's own dialing, through the Telecom framework. */
object TelecomFramework {
    /** Hands [number] to the system's call placing; false when the system refuses it. */
    @JvmStatic
    fun dialNative(context: Context, number: String): Boolean = try {
        val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        telecomManager.placeCall(Uri.fromParts("tel", number, null), null)
        true
    } catch (e: SecurityException) {
        Log.e("TelecomFramework", "dialNative refused", e)
        false
    }
}
