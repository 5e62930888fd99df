package com.lanvino.voip.ui.main.im

import com.lanvino.common.uireusable.datatypes.MessageListItemData

/*
 * What the message list hands back to the conversation's presenter: the size of each loaded
 * page, taps on failed or incoming-file messages, and what rows need from it.
 */

class ListLoadedCallback(private val presenter: ConvPresenter) {
    fun onListLoaded(size: Int) = presenter.onListLoaded(size)
}

class ResendCallback(private val presenter: ConvPresenter) {
    fun resend(item: MessageListItemData) = presenter.resendMessage(item)
}

class AcceptFileCallback(private val presenter: ConvPresenter) {
    fun acceptFile(item: MessageListItemData) = presenter.acceptIncomingFileClicked(item)
}

class RetryUploadCallback(private val presenter: ConvPresenter) {
    fun retryUpload(item: MessageListItemData) = presenter.retryFileUploadAndToastForError(item)
}

class ParticipantNameCallback(private val presenter: ConvPresenter) {
    fun participantName(address: String): String? = presenter.getParticipantName(address)
}

class ParseHyperlinksCallback(private val presenter: ConvPresenter) {
    fun shouldParseHyperlinks(): Boolean = presenter.shouldParseHyperlinks()
}
