/*
 * Builds the list of quick start items from the app settings and the primary account, in a fixed
 * order: built-in items, then custom items from a JSON setting, then star codes from a
 * comma-separated setting. items is empty until refresh is first called, and only refresh replaces
 * it. A subscription made at construction reruns refresh and then calls onChanged on every network
 * event after the first. dispose must be called to end that subscription.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.genband.GenbandPhoneModule
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem
import com.lanvino.common.network.NetworkStateReceiver
import org.json.JSONArray

/**
 * The quick start items that the settings and the primary account allow; [onChanged] is called
 * when a change of network changes them.
 */
class QuickStartDataProvider(
    private val onChanged: () -> Unit,
    private val networkStateReceiver: NetworkStateReceiver,
    private val collaborationController: CollaborationController,
    private val settings: ISettingsReader<ESetting>,
    private val accounts: IAccounts,
    private val broadworksModule: BroadworksModule,
    private val genbandPhoneModule: GenbandPhoneModule,
    private val phoneCtrl: PhoneController,
) {
    enum class EQuickStartItem {
        PrefixCall, CallBack, CallGrabber, MeetMe, VoiceMail, PullCall, PushToVoip,
        StartConference, HostConference, ScheduleConference, CopyConferenceLink,
    }

    sealed class Item {
        data class Builtin(val item: EQuickStartItem) : Item()
        data class Custom(val item: CustomQuickStartMenuItem) : Item()
        data class StarCode(val code: String) : Item()
    }

    var items: List<Item> = emptyList()
        private set

    /**
     * skip(1) ignores the first event the flowable delivers, so only later network events refresh
     * the list and call onChanged. The subscription starts as soon as the object is built.
     */
    private val networkChanges = networkStateReceiver.networkEventFlowable.skip(1).subscribe {
        refresh()
        onChanged()
    }

    fun dispose() = networkChanges.dispose()

    fun refresh() {
        val account = accounts.getPrimaryAccount()
        val genband = settings.getBool(ESetting.FeatureGenband)
        // Built-in order example: with a dial prefix and a voicemail number, and with Genband,
        // Broadworks and collaboration off, the result is PrefixCall, CallBack, PushToVoip,
        // VoiceMail.
        val builtins = mutableListOf(EQuickStartItem.CallBack, EQuickStartItem.PushToVoip)
        // add(0) puts PrefixCall before the two items that are always present.
        if (account?.getStr(EAccountSetting.DialPrefix)?.isNotEmpty() == true) builtins.add(0, EQuickStartItem.PrefixCall)
        // Genband items need both the app setting and the account flag. A null account yields none
        // of the items that depend on the account.
        if (genband && account?.getBool(EAccountSetting.GenbandAccEnableCallGrabber) == true) builtins.add(EQuickStartItem.CallGrabber)
        if (genband && account?.getBool(EAccountSetting.GenbandAccEnableMeetMeConference) == true) builtins.add(EQuickStartItem.MeetMe)
        if (account?.getStr(EAccountSetting.VoiceMailNumber)?.isNotEmpty() == true) builtins.add(EQuickStartItem.VoiceMail)
        if (broadworksModule.isBroadworksFullEnabled()) builtins.add(EQuickStartItem.PullCall)
        // Conference items also depend on having a network at refresh time, which is why network
        // changes trigger a refresh.
        if (settings.getBool(ESetting.FeatureCollaboration) && networkStateReceiver.activeNetworkEvent.hasNetwork) {
            builtins.addAll(listOf(EQuickStartItem.StartConference, EQuickStartItem.HostConference,
                EQuickStartItem.ScheduleConference, EQuickStartItem.CopyConferenceLink))
        }
        // A missing setting counts as an empty array. Each object must have "code" and
        // "displayText", because getString throws without them, while optString gives "" for a
        // missing icon. Text that is not a JSON array makes the JSONArray constructor throw.
        val custom = JSONArray(settings.getStr(ESetting.QuickStartCustomItems) ?: "[]").let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }
                .map { Item.Custom(CustomQuickStartMenuItem(it.getString("code"), it.getString("displayText"), it.optString("icon"))) }
        }
        // Blank parts are dropped and the rest trimmed. For example, " *72, ,*73" gives the star
        // codes *72 and *73.
        val starCodes = (settings.getStr(ESetting.StarCodes) ?: "").split(',').filter { it.isNotBlank() }.map { Item.StarCode(it.trim()) }
        items = builtins.map { Item.Builtin(it) } + custom + starCodes
    }
}
