/*
 * Genband variant of the dialer screen, paired with GenbandDialerPresenter. It turns off
 * force-dark for the suggestion background on newer Android versions. It passes numbers sent from
 * the call-mode screen to the presenter as a refresh event. It also decides whether the suggestion
 * background image or the suggestion list is visible.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.ui.main.dialer.DialerScreen
import com.lanvino.voip.ui.main.misc.EMainScreenList

class GenbandDialerScreen : DialerScreen<GenbandDialerPresenter>() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // View.isForceDarkAllowed exists only from API 29 (Q), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mSuggestionBackgroundImage!!.isForceDarkAllowed = false
        }
    }

    /**
     * Messages from any other sender, or without the key, only reach the base handler.
     */
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        if (sender == EMainScreenList.GENBAND_CALL_MODE_SCREEN) {
            if (message.containsKey(REFRESH_NUMBER_TO_DIAL)) {
                val numberToDial = message[REFRESH_NUMBER_TO_DIAL] as String
                presenter.fireToRefreshNumberToDial(numberToDial)
            }
        }
    }

    /**
     * The image shows when the edit text is empty, or when it has text but the visible suggestion
     * list has no items. For example, "12" with zero items shows the image and hides the list,
     * while "12" with three items does the reverse.
     */
    override fun updateSuggestionBackground() {
        if (mSuggestionBackgroundImage == null || isInsideDialog || presenter.isDtmfMode) return
        var dialerEditEmpty = binding.dialerGridPanel.dialerEdit.text.isEmpty()
        if (!dialerEditEmpty) dialerEditEmpty = recycler.adapter!!.itemCount <= 0 && recycler.visibility == View.VISIBLE
        // In dark theme the drawable is tinted black and the background is set to black.
        if (isDarkTheme) {
            val coloredDrawable = Coloring.colorUnknownDrawable(
                mSuggestionBackgroundImage!!.drawable,
                Color.BLACK
            )
            mSuggestionBackgroundImage!!.setImageDrawable(coloredDrawable)
            mSuggestionBackgroundImage!!.setBackgroundColor(Color.BLACK)
        }
        mSuggestionBackgroundImage!!
            .visibility = if (dialerEditEmpty) View.VISIBLE else View.GONE
        recycler.visibility = if (dialerEditEmpty) View.GONE else View.VISIBLE
    }

    override fun shouldStayUnderKeyboard(): Boolean {
        return true
    }

    override fun getPresenterClass(): Class<GenbandDialerPresenter> {
        return GenbandDialerPresenter::class.java
    }

    companion object {
        const val REFRESH_NUMBER_TO_DIAL: String = ""
    }
}
