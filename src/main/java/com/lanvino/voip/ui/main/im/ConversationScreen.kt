package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.view.LayoutInflater
import com.lanvino.common.uiframework.presenters.PlainPresenter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.databinding.TextScreenBinding

/** The conversation's entry: opened with BUDDY_IDS and CONVERSATION_TYPE, it shows whom the conversation is with. */
class ConversationScreen : AbstractScreen<PlainPresenter, TextScreenBinding>() {
    override fun inflateLayoutAndGetBinding(inflater: LayoutInflater) = TextScreenBinding.inflate(inflater)

    override fun getPresenterClass() = PlainPresenter::class.java

    override fun getTitle(): String = getString(R.string.tConversation)

    override fun getToolbarNavigationAction() = ToolbarNavigationAction.Up

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.textScreenText.text = savedInstanceState?.getStringArrayList("BUDDY_IDS").orEmpty().joinToString("\n")
    }
}
