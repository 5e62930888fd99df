package com.lanvino.voip.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.settings.webview.WebViewScreen

/**
 * The main screen: a menu that names the app's screens, and the screen that is open. An intent may
 * name a screen to open (EXTRA_SCREEN, with the screen's bundle in its extras).
 */
class MainActivity : AbstractActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.app_name)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun createHomeView(): View {
        val menu = LinearLayout(this)
        menu.orientation = LinearLayout.VERTICAL
        menuEntry(menu, R.string.tHelp) {
            showScreen(EMainScreenList.WEB_VIEW, bundleOf(
                WebViewScreen.WEB_VIEW_URL to BriaGraph.getSettings().getStr(ESetting.HelpUrl),
                WebViewScreen.WEB_VIEW_TITLE to getString(R.string.tHelp)))
        }
        return menu
    }

    private fun menuEntry(menu: LinearLayout, label: Int, action: () -> Unit) {
        val button = Button(this)
        button.setText(label)
        button.onClick(action)
        menu.addView(button)
    }

    private fun handleIntent(intent: Intent) {
        intent.getStringExtra(EXTRA_SCREEN)?.let { showScreen(EMainScreenList.valueOf(it), intent.extras) }
        if (intent.action == Intent.ACTION_VIEW && intent.data != null) {
            Log.i(TAG, "handleIntent: link " + intent.data)
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        const val EXTRA_SCREEN = "EXTRA_SCREEN"
    }
}
