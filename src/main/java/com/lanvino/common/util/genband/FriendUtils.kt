package com.lanvino.common.util.genband

import android.content.Context
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting

object FriendUtils {
    /** Whether the account's calls are handled by the Genband CCCD service rather than answered here. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun isCCCDEnabledForAccount(account: Account, context: Context): Boolean =
        account.getBool(EAccountSetting.GenbandAccEnableCCCD)
}
