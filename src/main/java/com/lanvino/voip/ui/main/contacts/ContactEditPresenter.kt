package com.lanvino.voip.ui.main.contacts

/** The keys of the contact edit screen's bundle, which a conversation fills to save its party. */
class ContactEditPresenter {
    enum class ContactType { BUDDIES, CONTACTS }

    companion object {
        const val KEY_ACCOUNT_IDENTIFIER = "ContactEditPresenter.KEY_ACCOUNT_IDENTIFIER"
        const val KEY_SCREEN_ACTION = "ContactEditPresenter.KEY_SCREEN_ACTION"
        const val KEY_CONTACT_PHONE_NUMBER = "ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER"
        const val KEY_PHONE_TYPE = "ContactEditPresenter.KEY_PHONE_TYPE"
        const val KEY_DISPLAY_NAME = "ContactEditPresenter.KEY_DISPLAY_NAME"
        val ACTION_ADD = "ACTION_ADD"
        val ACTION_EDIT = "ACTION_EDIT"
    }
}

/** Which of an XMPP buddy's numbers to call. */
class ChooseNumberOfBuddyPresenter {
    companion object {
        fun getNumbers(buddy: com.lanvino.common.controller.contacts.buddy.XmppBuddy): List<String> =
            buddy.vCard.softphone + buddy.vCard.phoneList
    }
}
