package com.lanvino.common.tapi

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.widget.Toast
import com.lanvino.common.R
import com.lanvino.common.controller.phone.telecom.TelecomFramework
import com.lanvino.common.util.Log

object CallWithOtherThanBria {

    /**
     * Dial without showing Android "Dialer Choose an action" chooser choice and let the native dialer open the call
     * @param context any context will work to keep it simple let other app or place to call tell us their context
     * @param number Number to call
     */
    @JvmStatic
    fun dialWithoutChooser(context: Context, number: String) {
        val uri = Uri.fromParts("tel", number, null)
        val intent = Intent(Intent.ACTION_DIAL, uri)
        // Required when the context is not an Activity, which callers are allowed to pass.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // On R and later the native Telecom dial is tried first. The chooser is only a fallback
        // when it returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val result = TelecomFramework.dialNative(context, number)
            if(!result){
                val finalIntent = Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(finalIntent)
                } catch (ex: ActivityNotFoundException) {
                    Log.fail("CallWithOtherThanBria", "", ex)
                    val message = context.getString(R.string.tAppWasNotFoundWhenTryingToDial)
                    Toast.makeText(context, String.format(message, number), Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    Log.fail("CallWithOtherThanBria", e)
                    val message = context.getString(R.string.tSomethingWrongTryAgain)
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                }
            }
        } else {
            // this code is for devices below R // get the available dialers
            val dialers = context.packageManager.queryIntentActivities(intent, 0)
            var defaultDialer: ResolveInfo? = null

            // select the first one if its not Bria
            dialers.filter { it.activityInfo.exported }.filter { it.activityInfo.enabled }.filter { !it.activityInfo.name.contains("bria", true) }
                    .firstOrNull()?.let {
                        defaultDialer = it
                    }

            // start the dialer if one was found, else show a toast
            defaultDialer?.let { resolveInfo ->
                resolveInfo.activityInfo?.let {
                    intent.component = ComponentName(it.applicationInfo.packageName, it.name)
                    context.startActivity(intent)
                }
            }
                    ?: run {
                        val message = context.getString(R.string.tAppWasNotFoundWhenTryingToDial)
                        Toast.makeText(context, String.format(message, number), Toast.LENGTH_LONG).show()
                    }
        }
    }
}
