/*
 * Robolectric tests of the remote-debug screen, opened from the main screen through its button
 * once settings hold the address of a local RemoteDebugConsole stub. Tests press the single
 * connection button, then check its label, enabled state and background colour, the progress bar
 * and the status text. They also read BriaGraph.remoteDebugController's status and the console's
 * list of connected apps. States covered are connecting, connected, closed by the console, closed
 * by the user, no network and refused.
 */
package com.lanvino.voip.ui.main.settings.helpdesk

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.stubs.remotedebug.RemoteDebugConsole
import com.lanvino.voip.R
import com.lanvino.voip.startControllers
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import com.lanvino.voip.waitFor
import com.lanvino.voip.startMainActivity
import com.lanvino.voip.setNetwork

@RunWith(RobolectricTestRunner::class)
class HelpDeskScreenTest {
    private val application = startControllers()
    /**
     * Read after startControllers because the properties initialize in order.
     */
    private val controller = BriaGraph.remoteDebugController

    private lateinit var activity: MainActivity
    /**
     * Looked up on each read, so every assertion sees the current state.
     */
    private val button: Button get() = activity.findViewById(R.id.more_hda_screen_connection_button)
    private val statusText: String get() = activity.findViewById<TextView>(R.id.more_hda_screen_status_text).text.toString()
    private val progressVisibility: Int get() = activity.findViewById<View>(R.id.more_hda_screen_progress_bar).visibility

    private fun openHelpDesk(console: RemoteDebugConsole) {
        // The address must be set before the activity starts.
        BriaGraph.getSettings().set(ESetting.RemoteDebugConsoleAddress, console.address)
        activity = startMainActivity()
        // The first Button anywhere in the view tree whose text is the remote-debug label.
        buttons(activity.window.decorView).first { it.text == activity.getString(R.string.tRemoteDebug) }.performClick()
        assertEquals(activity.getString(R.string.tRemoteDebug), activity.title)
    }

    /**
     * Collects Buttons depth-first, in child-index order.
     */
    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun assertButton(text: Int, color: Int, enabled: Boolean = true) {
        assertEquals(activity.getString(text), button.text.toString())
        assertEquals(enabled, button.isEnabled)
        // `current` takes the drawable for the present state; the cast fails unless it is a
        // ColorDrawable.
        assertEquals(activity.getColor(color), (button.background.current as ColorDrawable).color)
    }

    @Test
    fun connectsToTheConsoleAndDisconnects() {
        RemoteDebugConsole().use { console ->
            openHelpDesk(console)
            assertButton(R.string.tConnect, R.color.hda_button_disconnected_state)
            assertEquals(View.GONE, progressVisibility)

            button.performClick()
            // While connecting, the button is grey, disabled and still labelled Connect, and the
            // progress bar shows.
            assertButton(R.string.tConnect, R.color.gray_light, enabled = false)
            assertEquals(View.VISIBLE, progressVisibility)
            waitFor { controller.isConnected }
            // The console lists the app by its name once it is connected.
            assertEquals(listOf("Lanvino"), console.connectedApps)
            assertButton(R.string.tDisconnect, R.color.hda_button_connected_state)
            assertEquals("Connected to the console at ${console.address}", statusText)

            console.closeConnections()
            // Closing from the console side sets DISCONNECTED_REMOTELY and a matching status line.
            waitFor { controller.currentConnectionStatus == EHdaConnectionStatus.DISCONNECTED_REMOTELY }
            assertButton(R.string.tConnect, R.color.hda_button_disconnected_state)
            assertEquals("The console closed the connection", statusText)

            button.performClick()
            waitFor { controller.isConnected }
            // Disconnecting by hand clears the status text, and the console then drops the app.
            button.performClick()
            assertButton(R.string.tConnect, R.color.hda_button_disconnected_state)
            assertEquals("", statusText)
            waitFor { console.connectedApps.isEmpty() }
        }
    }

    @Test
    fun withoutNetworkOnlyTellsSo() {
        RemoteDebugConsole().use { console ->
            openHelpDesk(console)
            // With no network, pressing only shows a toast and the state stays DISCONNECTED.
            setNetwork(false)

            button.performClick()
            assertEquals(activity.getString(R.string.tNoInternetConnection), ShadowToast.getTextOfLatestToast())
            assertEquals(EHdaConnectionStatus.DISCONNECTED, controller.currentConnectionStatus)
            assertButton(R.string.tConnect, R.color.hda_button_disconnected_state)
        }
    }

    @Test
    fun anUnauthorisedAppMayConnectAgain() {
        RemoteDebugConsole().use { console ->
            console.refuseApps = true
            openHelpDesk(console)
            button.performClick()
            waitFor { controller.currentConnectionStatus == EHdaConnectionStatus.UNAUTHORIZED }
            assertButton(R.string.tConnect, R.color.hda_button_disconnected_state)
            assertEquals("", statusText)
            assertEquals(emptyList<String>(), console.connectedApps)
        }
    }
}
