package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.uiframework.presenters.AbstractPresenter

/** A wizard page that asks for something: its texts, its two buttons' labels and its logo. */
abstract class AbstractPermissionPresenter : AbstractPresenter() {
    abstract val title: String
    abstract val description: String
    abstract val labelLeft: String
    abstract val labelRight: String
    abstract val logo: Int
}
