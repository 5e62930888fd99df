/*
 * Derives the identity values sent in SNS requests from the app context and settings. Each call
 * reads them fresh.
 */
package com.lanvino.common.sns

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils

/**
 * Stateless helpers shared by the SNS code.
 */
object SnsShared {

    fun getApplicationId(context: Context): String = context.packageName

    /**
     * Force-unwrapped, so a missing LtsProductionKey setting throws.
     */
    fun getLicenseKey(settings: ISettingsReader<ESetting>) = settings.getStr(ESetting.LtsProductionKey)!!

    /**
     * HTML-encoded hashed device id.
     */
    fun getDeviceUuid(context: Context): String = TextUtils.htmlEncode(Utils.System.getHashedDeviceId(context))

    fun getLocale(context: Context): String = AndroidUtils.getCurrentLocale(context).toLanguageTag()

    /**
     * A non-empty provisioned value always wins. Only an empty one falls back to the username's
     * domain.
     */
    fun calcStrettoNotificationServiceGroupName(provisionedValue: String, username: String): String {
        if (provisionedValue.isNotEmpty()) {
            return provisionedValue
        }
        return SipAddressUtils.getDomain(username, true)
    }
}
