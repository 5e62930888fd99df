/*
 * Shows a list of call modes and places a call in the one the user picks. onCreate sends the
 * FRIEND_NAME value from the launch bundle to the dialer screen, configures the presenter from
 * that bundle and has it build its list. It then binds an adapter over presenter.items with a
 * click callback. A click turns the item's type into a GenbandCallMode, calls through the
 * presenter, closes the dialog and sends the dialer an empty number.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.genband.ssd.GenbandCallMode
import com.lanvino.voip.R
import com.lanvino.voip.databinding.GenbandCallModeActionBinding
import com.lanvino.voip.ui.main.misc.EMainScreenList

class GenbandCallModeScreen : AbstractScreen<GenbandCallModePresenter, GenbandCallModeActionBinding>() {
    private val branding: Branding
    get() = BriaGraph.getBranding()
    private lateinit var adapter: GenbandCallModeAdapter
    private val recyclerView: RecyclerView
        get() = binding.callModeActionList


    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): GenbandCallModeActionBinding {
        return GenbandCallModeActionBinding.inflate(inflater)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // With a null bundle no number is sent and the presenter is not configured, but the list
        // is still built and shown.
        bundle?.let {
            sendMessageToRefreshNumberToDial(it.getString("FRIEND_NAME"))
            presenter.setConfiguration(it)
        }
        // The list is built before the adapter, because the adapter receives presenter.items when
        // it is constructed.
        presenter.initCallModeList()
        adapter = GenbandCallModeAdapter(
            presenter.items,
            { onItemClick(it) }, branding
        )
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
    }

    /**
     * Each of the four CallModeType values maps to exactly one GenbandCallMode. For example, CTC
     * places the call with MOBILE_DATA_CLIENT_MODE_USE_C2DIAL.
     */
    fun onItemClick(item: GenbandCallModePresenter.Item) {
        when (item.callModeType) {
            GenbandCallModePresenter.CallModeType.VOIP -> presenter.call(GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_VOIP)
            GenbandCallModePresenter.CallModeType.CS -> presenter.call(GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_CS)
            GenbandCallModePresenter.CallModeType.SSD -> {
                // Only the SSD mode shows a long toast, and it appears before the call is placed.
                toastLong(getString(R.string.tCallInProgressWait))
                presenter.call(GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_SSD)
            }
            GenbandCallModePresenter.CallModeType.CTC -> presenter.call(GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_C2DIAL)
        }
        // This runs after every mode.
        dismissScreenHolderDialog()
        sendMessageToRefreshNumberToDial("")
    }

    /**
     * GenbandDialerScreen.onNewMessage reads this bundle only when the sender is
     * GENBAND_CALL_MODE_SCREEN and the REFRESH_NUMBER_TO_DIAL key is present.
     */
    private fun sendMessageToRefreshNumberToDial(number: String?) {
        val bundle = Bundle()
        bundle.putString(GenbandDialerScreen.Companion.REFRESH_NUMBER_TO_DIAL, number)
        sendMessage(
            bundle,
            EMainScreenList.DIALER
        )
    }

    override fun getPresenterClass(): Class<out GenbandCallModePresenter> {
        return GenbandCallModePresenter::class.java
    }

    override fun getTitle(): String? {
        return null
    }

    override fun onPresenterEvent(event: PresenterEvent) {}
}
