package com.lanvino.common.util.genband

import android.content.Context
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.contacts.genband.FriendDataObject
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.im.Participant

object FriendUtils {
    /** The buddy key that IM reaches a Genband friend by: its SIP address. */
    @JvmStatic
    fun getFriendKey(friend: FriendDataObject): String = "sip:" + friend.uniqueIdentifier

    /** The conversation type of a buddy key. */
    @JvmStatic
    fun getImTypeFromFriendKey(key: String): Int =
        (if (Participant(key).type == EAccountType.Sip) ChatType.SIP else ChatType.XMPP).typeId

    /** Whether the account's calls are handled by the Genband CCCD service rather than answered here. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun isCCCDEnabledForAccount(account: Account, context: Context): Boolean =
        account.getBool(EAccountSetting.GenbandAccEnableCCCD)
}
