/*
 * Displays HelpDeskPresenter's state on an Android screen. It inflates the view binding, forwards
 * connection button clicks to the presenter and redraws every view from presenter.screenData
 * whenever DATA_UPDATED arrives. The screen subscribes in onStart and unsubscribes in onStop, so
 * presenter events reach it only while it is started. SHOW_MESSAGE events carry a String that is
 * shown as a short toast.
 */
package com.lanvino.voip.ui.main.settings.helpdesk

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View.GONE
import android.view.View.VISIBLE
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.databinding.MoreHdaScreenPBinding
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log

class HelpDeskScreen : AbstractScreen<HelpDeskPresenter, MoreHdaScreenPBinding>() {
    companion object {
        const val TAG = "HelpDeskScreen"
    }

    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater): MoreHdaScreenPBinding =
        MoreHdaScreenPBinding.inflate(inflater)

    override fun getPresenterClass(): Class<out HelpDeskPresenter> = HelpDeskPresenter::class.java

    override fun getTitle(): String = presenter.screenTitle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clicks go straight to the presenter, which decides between connect, disconnect or a
        // no-network message.
        binding.moreHdaScreenConnectionButton.onClick {
            presenter.connectionButtonClicked()
        }
    }

    override fun recolorViews(branding: Branding) {
        super.recolorViews(branding)
        // The progress bar is tinted with the brand tint color.
        branding.colorProgressBar(binding.moreHdaScreenProgressBar, ESetting.ColorBrandTint)
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Pairs with the unsubscribe in onStop, so updates fired while the screen is stopped are
        // not delivered to it.
        presenter.subscribe(this)
    }

    override fun onStop(retainInstance: Boolean) {
        super.onStop(retainInstance)
        presenter.unsubscribe(this)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // The cast requires every event to carry a HelpDeskPresenter.Events type; any other type
        // would throw ClassCastException here.
        val eventType = event.type as HelpDeskPresenter.Events
        when (eventType) {
            HelpDeskPresenter.Events.DATA_UPDATED -> updateUi()
            HelpDeskPresenter.Events.SHOW_MESSAGE -> {
                // For SHOW_MESSAGE, the presenter passes the localized text as the event data, so
                // it is read as a String.
                val message = event.data as String
                toastShort(message)
            }
            else -> Log.w(TAG, "onPresenterEvent: eventType [$eventType] is not handled!")
        }
    }

    private fun updateUi() {
        val screenData = presenter.screenData

        // Status text
        binding.moreHdaScreenStatusText.text = screenData.statusText
        // The text color comes from the presenter's contrast color, which is derived from the nav
        // bar color each time the UI updates.
        binding.moreHdaScreenStatusText.setTextColor(presenter.contrastColor)
        binding.moreHdaScreenStatusText.visibility = if (screenData.isStatusTextVisible) VISIBLE else GONE

        // Connection button
        binding.moreHdaScreenConnectionButton.text = screenData.connectionButtonText
        binding.moreHdaScreenConnectionButton.isEnabled = screenData.isConnectionButtonEnabled
        val buttonBackgroundColor: Int = screenData.connectionButtonColor
        // A lighter variant of the state color is passed with it to createBackgroundDrawable. The
        // button background is therefore rebuilt on every update to match the current connection
        // state.
        val highlightedButtonColor = Coloring.lightenColor(buttonBackgroundColor)
        val buttonBackgroundDrawable: Drawable = Coloring.createBackgroundDrawable(
            buttonBackgroundColor,
            highlightedButtonColor
        )
        binding.moreHdaScreenConnectionButton.background = buttonBackgroundDrawable

        // Progress bar
        binding.moreHdaScreenProgressBar.visibility = if (screenData.isProgressBarVisible) VISIBLE else GONE
    }
}
