package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.tapi.CallWithOtherThanBria
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.genband.ssd.GenbandCallMode
import com.lanvino.voip.R

/** The call mode chooser: places the call to the number it was opened with in the mode chosen. */
class GenbandCallModePresenter : AbstractPresenter() {
    enum class CallModeType(val label: Int) { VOIP(R.string.tCallModeVoip), CS(R.string.tCallModeCellular), SSD(R.string.tCallModeSsd), CTC(R.string.tCallModeClickToCall) }

    class Item(val callModeType: CallModeType)

    private var number = ""

    var items: List<Item> = emptyList()
        private set

    fun setConfiguration(bundle: Bundle) {
        number = bundle.getString("FRIEND_NAME") ?: ""
    }

    fun initCallModeList() {
        items = CallModeType.values().map { Item(it) }
    }

    /** CS leaves the app for the system's dialing; NONE places nothing. */
    fun call(callMode: GenbandCallMode) {
        val phoneCtrl = BriaGraph.phoneCtrl
        when (callMode) {
            GenbandCallMode.MOBILE_DATA_CLIENT_MODE_NONE -> return
            GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_CS -> CallWithOtherThanBria.dialWithoutChooser(context, number)
            else -> phoneCtrl.call(number, null, "", "callmode")
        }
        phoneCtrl.genbandSpecificCallCode = callMode
    }
}
