/*
 * Hosts the app's screens behind a menu built in createHomeView and chooses what opens first.
 * onCreate may hand the intent to the splash and finish. Otherwise an intent naming a screen opens
 * that screen; if it names none, the wizard pages fetched once in onCreate show one at a time,
 * moved on by showNextWizardPage. handleIntent also turns a VIEW or CALL link into a dialer
 * screen, a direct call or a conference join.
 */
package com.lanvino.voip.ui.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.debugging.DebugUtils
import com.lanvino.common.debugging.FeatureSwitcherRestartText
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.startup.MainActivityDependencies
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.Log
import com.lanvino.common.wizard.WizardManager.EWizardPage
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.DialerScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.settings.webview.WebViewScreen
import com.lanvino.voip.ui.shared.SplashActivity

/**
 * The main screen: a menu that names the app's screens, and the screen that is open. An intent may
 * name a screen to open (EXTRA_SCREEN, with the screen's bundle in its extras); otherwise the
 * wizard's pages show first, when there are any.
 */
class MainActivity : AbstractActivity() {
    /**
     * Filled only when the intent names no screen; stays empty otherwise.
     */
    private var wizardPages: List<EWizardPage> = emptyList()
    /**
     * Can reach wizardPages.size, which means every page has been shown.
     */
    private var wizardPageIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.app_name)
        // blockingFirst blocks the calling thread until the observable emits its first value.
        if (MainActivityDependencies.getStepsObservable().blockingFirst() < 2) {
            // Opened by another app before the app has started: the splash starts it and forwards the intent.
            startActivity(Intent(this, SplashActivity::class.java).putExtra("ORIGINAL_INTENT", Intent(intent).setClass(this, javaClass)))
            finish()
            return
        }
        // A named screen bypasses the wizard; handleIntent opens it and still processes any data
        // link the intent carries.
        if (intent.hasExtra(EXTRA_SCREEN)) {
            handleIntent(intent)
        } else {
            wizardPages = BriaGraph.getWizardManager().getPagesToShow()
            // With no pages this only sets the index to 0 and shows nothing.
            showWizardPage(0)
            // A recreated activity (rotation) has handled its link already: it would call or join again.
            if (savedInstanceState == null) handleIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun createHomeView(): View {
        val menu = LinearLayout(this)
        menu.orientation = LinearLayout.VERTICAL
        menuEntry(menu, R.string.tDialer) { showScreen(EMainScreenList.DIALER, null) }
        menuEntry(menu, R.string.tContacts) { showScreen(EMainScreenList.CONTACT_ROOT_SCREEN, null) }
        menuEntry(menu, R.string.tHelp) {
            showScreen(EMainScreenList.WEB_VIEW, bundleOf(
                WebViewScreen.WEB_VIEW_URL to BriaGraph.getSettings().getStr(ESetting.HelpUrl),
                WebViewScreen.WEB_VIEW_TITLE to getString(R.string.tHelp)))
        }
        menuEntry(menu, R.string.tTheme) {
            BriaGraph.theme.createDialogForPreferences(this) { Log.d(TAG, "theme chosen") }.show()
        }
        // Only in debug mode: an extra Compose row whose click calls DebugUtils.restart.
        if (BriaGraph.getClientConfig().isDebugMode()) {
            menu.addView(ComposeView(this).apply {
                setContent { Row(Modifier.clickable { DebugUtils.restart() }) { FeatureSwitcherRestartText() } }
            })
        }
        if (BriaGraph.getSettings().getBool(ESetting.FeatureRemoteDebug)) {
            menuEntry(menu, R.string.tRemoteDebug) { showScreen(EMainScreenList.HELP_DESK, null) }
        }
        return menu
    }

    private fun menuEntry(menu: LinearLayout, label: Int, action: () -> Unit) {
        val button = Button(this)
        button.setText(label)
        button.onClick(action)
        menu.addView(button)
    }

    /** Closes the wizard page that shows and shows the next one, if there is one. */
    fun showNextWizardPage() {
        // The shown page closes before the index moves on; with two pages, leaving page 1 sets the
        // index to 2 and opens nothing.
        closeScreen()
        showWizardPage(wizardPageIndex + 1)
    }

    private fun showWizardPage(index: Int) {
        wizardPageIndex = index
        if (index >= wizardPages.size) return
        // A when used as a value must cover every enum constant, so a new EWizardPage needs a
        // screen here before the code compiles.
        val screen = when (wizardPages[index]) {
            EWizardPage.BluetoothPermissions -> EMainScreenList.WIZARD_BLUETOOTH_PERMISSIONS
            EWizardPage.CallHead -> EMainScreenList.WIZARD_CALL_HEAD
            EWizardPage.LocationPermission -> EMainScreenList.WIZARD_LOCATION_PERMISSION
            EWizardPage.LocationServices -> EMainScreenList.WIZARD_LOCATION_SERVICES
            EWizardPage.MicrophonePermission -> EMainScreenList.WIZARD_MICROPHONE_PERMISSION
            EWizardPage.PhoneState -> EMainScreenList.WIZARD_PHONE_STATE
            EWizardPage.WhatsNew -> EMainScreenList.WHATS_NEW
        }
        showScreen(screen, null)
    }

    private fun handleIntent(intent: Intent) {
        // The extra must be the name of an EMainScreenList constant, or valueOf throws
        // IllegalArgumentException; the intent's extras become the screen's bundle.
        intent.getStringExtra(EXTRA_SCREEN)?.let { showScreen(EMainScreenList.valueOf(it), intent.extras) }
        // The rest needs a data URI with a scheme-specific part, or it returns here; for tel:123
        // the number is 123.
        val number = intent.data?.schemeSpecificPart ?: return
        when (intent.action) {
            Intent.ACTION_VIEW -> if (intent.scheme == getString(R.string.collaboration_scheme)) {
                val server = Uri.parse(BriaGraph.getSettings().getStr(ESetting.CollaborationServerUrl))
                // Keeps the rest of the link but takes the server URL's scheme; with an https
                // server, for example, the link is rebuilt as https with the same host and path.
                BriaGraph.collaborationController.tryToJoinCollabConference(intent.data!!.buildUpon().scheme(server.scheme).build().toString(), "intent")
            } else showScreen(EMainScreenList.DIALER, bundleOf(DialerScreen.NUMBER_TO_DIAL to number))
            // CALL dials at once, without the dialer; other actions ignore the number.
            Intent.ACTION_CALL -> BriaGraph.phoneCtrl.call(number, null, "", "intent")
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        const val EXTRA_SCREEN = "EXTRA_SCREEN"
    }
}
