/*
 * Shows the what's-new pages in a pager and finishes that wizard step. onCreate gets the pages
 * once from the presenter, sets the Skip button's visibility and the button colours, and wires
 * both buttons. Next moves one page forward until the last page, where it completes like Skip.
 * complete stores the what's-new setting before MainActivity moves on to its next wizard page.
 */
package com.lanvino.voip.ui.wizard.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.databinding.WhatsNewScreenBinding
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.wizard.misc.WhatsNewPagerAdapter
import com.lanvino.voip.ui.wizard.presenters.WhatsNewPresenter

/** What's new: one page each, Next through them; Skip (more than one page) or the last Next completes it. */
class WhatsNewScreen : AbstractScreen<WhatsNewPresenter, WhatsNewScreenBinding>() {
    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = WhatsNewScreenBinding.inflate(inflater)

    override fun getPresenterClass() = WhatsNewPresenter::class.java

    /**
     * Presenter events are ignored on this screen.
     */
    override fun onPresenterEvent(event: PresenterEvent) = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pages are read only once, so pageCount stays fixed for the life of the screen.
        val pages = presenter.getData()
        val pageCount = pages.size
        binding.whatsNewPager.adapter = WhatsNewPagerAdapter(activity, pages)
        binding.whatsNewSkip.visibility = if (presenter.shouldShowSkipButton()) View.VISIBLE else View.GONE
        // The button bar takes the navigation-bar colour from settings, and both buttons take the
        // presenter's contrast colour so the text stays readable on it.
        binding.whatsNewButtons.setBackgroundColor(Coloring.decodeColor(BriaGraph.getSettings().getStr(ESetting.ColorNavBar)))
        val contrastColor = presenter.getNavBarContrastColor()
        binding.whatsNewSkip.setTextColor(contrastColor)
        binding.whatsNewNext.setTextColor(contrastColor)
        binding.whatsNewSkip.onClick { complete() }
        binding.whatsNewNext.onClick {
            // With 3 pages, Next on pages 0 and 1 moves forward and Next on page 2 completes; with
            // 0 pages the test is 0 < -1, so the first Next completes.
            if (binding.whatsNewPager.currentItem < pageCount - 1) {
                binding.whatsNewPager.currentItem = binding.whatsNewPager.currentItem + 1
            } else {
                complete()
            }
        }
    }

    /**
     * The setting is stored before navigating, and the cast requires the host activity to be a
     * MainActivity.
     */
    private fun complete() {
        presenter.storeWhatsNewSetting()
        (activity as MainActivity).showNextWizardPage()
    }
}
