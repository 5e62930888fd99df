/*
 * Drives the remote debug screen by turning the remote debug controller's current connection
 * status into one ScreenData snapshot, then firing DATA_UPDATED so the view can redraw from it.
 * When the FeatureRemoteDebug setting is on, onCreate registers the presenter as the controller's
 * observer and onDestroy detaches it. Status callbacks always store the latest message but rebuild
 * the snapshot only for INFO messages. onSubscribe rebuilds once so a newly subscribed view gets
 * current data. The button handler reads the network receiver captured in onCreate, so onCreate
 * must run before any click.
 */
package com.lanvino.voip.ui.main.settings.helpdesk

import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver
import com.lanvino.common.controller.remotedebug.RemoteDebugController
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R

class HelpDeskPresenter : AbstractPresenter(), IRemoteDebugCtrlObserver {
    companion object {
        private const val TAG = "HdaScreenPresenter"
    }

    enum class Events : IPresenterEventTypeEnum {
        DATA_UPDATED,
        SHOW_MESSAGE,
    }

    class ScreenData {
        var statusText: String? = null
        var isStatusTextVisible: Boolean = false
        var connectionButtonText: String? = null
        var isConnectionButtonEnabled: Boolean = false
        var connectionButtonColor: Int = 0
        var isProgressBarVisible: Boolean = false
    }

    /**
     * Settings and the controller are fetched from BriaGraph on every access rather than kept in
     * fields.
     */
    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.getSettings()

    private val remoteDebugController: RemoteDebugController
        get() = BriaGraph.remoteDebugController

    /**
     * A single mutable instance is reused across every rebuild, so the view always reads whatever
     * the last updateData call wrote.
     */
    val screenData: ScreenData = ScreenData()

    private var mNetworkStateReceiver: NetworkStateReceiver? = null

    /**
     * Recomputed on each read from the current nav bar color setting, so the status text stays
     * readable against that color.
     */
    val contrastColor: Int
        get() {
            val navBarColor =
                Coloring.decodeColor(settings.getStr(ESetting.ColorNavBar))
            return Coloring.getContrastColor(navBarColor)
        }

    override fun onCreate() {
        super.onCreate()
        // onDestroy detaches under the same setting check.
        if (settings.getBool(ESetting.FeatureRemoteDebug))
            remoteDebugController.observable.attachWeakObserver(this)
        mNetworkStateReceiver = BriaGraph.networkStateReceiver
    }

    override fun onSubscribe() {
        super.onSubscribe()
        updateData()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (settings.getBool(ESetting.FeatureRemoteDebug))
            remoteDebugController.observable.detachObserver(this)
    }

    fun connectionButtonClicked() {
        // With no network, the presenter only emits SHOW_MESSAGE with the localized text as its
        // data. It leaves the controller and the screen data untouched.
        if (!mNetworkStateReceiver!!.activeNetworkEvent.hasNetwork) {
            firePresenterEvent(
                Events.SHOW_MESSAGE,
                context.getString(R.string.tNoInternetConnection)
            )
            return
        }

        // The button toggles: disconnect when connected, otherwise start a new connection.
        if (remoteDebugController.isConnected) {
            remoteDebugController.disconnect()
        } else {
            remoteDebugController.start()
        }

        // Rebuilds right away from whatever currentConnectionStatus reports after the call, for
        // example CONNECTING, which disables the button until a later INFO status arrives.
        updateData()
    }

    val screenTitle: String
        get() = getString(R.string.tRemoteDebug)

    override fun onStatusChanged(
        remoteDebugStatusMessage: RemoteDebugStatusMessage,
        status: EHdaConnectionStatus
    ) {
        // The message is kept for every type, so a later rebuild in a state that shows text uses
        // the newest message even if it was not INFO.
        mLastRemoteDebugStatusMessage = remoteDebugStatusMessage
        if (remoteDebugStatusMessage.type === RemoteDebugStatusMessage.EType.INFO) {
            updateData()
        }
    }

    private var mLastRemoteDebugStatusMessage: RemoteDebugStatusMessage? = null

    /**
     * Yields an empty string until the first status message arrives.
     */
    private val lastStatusMessageText: String
        get() {
            var statusMessage = ""
            if (mLastRemoteDebugStatusMessage != null) {
                statusMessage = mLastRemoteDebugStatusMessage!!.message
            }
            return statusMessage
        }

    /**
     * Maps each known status to a full set of ScreenData values. An unlisted status only logs, so
     * the snapshot keeps its previous values, yet DATA_UPDATED still fires and the view redraws
     * them.
     */
    private fun updateData() {
        val status = remoteDebugController.currentConnectionStatus
        when (status) {
            // These states show the Connect button enabled and clear the status text while still
            // leaving the text view visible.
            EHdaConnectionStatus.DISCONNECTED, EHdaConnectionStatus.UNAUTHORIZED, EHdaConnectionStatus.ERROR -> {
                screenData.statusText = ""
                screenData.isStatusTextVisible = true
                screenData.connectionButtonText = getString(R.string.tConnect)
                screenData.isConnectionButtonEnabled = true
                screenData.connectionButtonColor = context.getColor(R.color.hda_button_disconnected_state)
                screenData.isProgressBarVisible = false
            }
            // After a remote disconnect, the stored message is shown so the user sees the reason.
            EHdaConnectionStatus.DISCONNECTED_REMOTELY -> {
                screenData.statusText = lastStatusMessageText
                screenData.isStatusTextVisible = true
                screenData.connectionButtonText = getString(R.string.tConnect)
                screenData.isConnectionButtonEnabled = true
                screenData.connectionButtonColor = context.getColor(R.color.hda_button_disconnected_state)
                screenData.isProgressBarVisible = false
            }
            // Both console states offer Disconnect in the connected color, together with the
            // latest message.
            EHdaConnectionStatus.READY_TO_CONNECT_TO_CONSOLE, EHdaConnectionStatus.CONNECTED_TO_CONSOLE -> {
                screenData.statusText = lastStatusMessageText
                screenData.isStatusTextVisible = true
                screenData.connectionButtonText = getString(R.string.tDisconnect)
                screenData.isConnectionButtonEnabled = true
                screenData.connectionButtonColor = context.getColor(R.color.hda_button_connected_state)
                screenData.isProgressBarVisible = false
            }
            // Example: while connecting, the button reads Connect but is disabled and gray, the
            // status text is hidden and the progress bar is shown.
            EHdaConnectionStatus.CONNECTING -> {
                screenData.statusText = ""
                screenData.isStatusTextVisible = false
                screenData.connectionButtonText = getString(R.string.tConnect)
                screenData.isConnectionButtonEnabled = false
                screenData.connectionButtonColor = context.getColor(R.color.gray_light)
                screenData.isProgressBarVisible = true
            }
            else -> Log.d(TAG, "No actions defined for status: $status")
        }

        firePresenterEvent(Events.DATA_UPDATED)
    }
}
