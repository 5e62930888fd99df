package com.lanvino.voip.ui.wizard

/** One page of what's new: its logo, title and text, which may hold links. */
class WhatsNewInfo(val logo: Int, val title: String, val info: String, val isHaveHyperLinkContent: Boolean)
