/*
 * Supplies the texts, button labels and logo for the call head wizard screen and records when the
 * user chooses never to see it again.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R

class CallHeadPresenter : AbstractPermissionPresenter() {
    private val settings: ISettings<ESetting> get() = BriaGraph.getSettings()

    override val title: String get() = getString(R.string.tCallHeadsTitle)

    override val description: String get() = LocalString.getExtStr(context, R.string.tCallHeadDescription)

    override val labelLeft: String get() = getString(R.string.tSkip)

    override val labelRight: String get() = getString(R.string.tShow)

    fun storeNeverShowScreen(neverShowScreen: Boolean) {
        // False writes nothing, so an earlier stored true is never reset from here.
        if (neverShowScreen) {
            settings.set(ESetting.CallHeadNeverShow, true)
        }
    }

    override val logo: Int get() = R.drawable.ic_wizzard_callheads
}
