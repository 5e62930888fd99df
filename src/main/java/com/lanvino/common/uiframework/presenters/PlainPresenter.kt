package com.lanvino.common.uiframework.presenters

/** The presenter of a screen that has no model of its own. */
class PlainPresenter : AbstractPresenter()
