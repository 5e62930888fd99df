package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.controller.buddy.BuddyAvailability

/** A tab that shows all buddies or only those online, as the contacts screen chooses. */
interface ICareAboutOnlineFilter {
    fun setBuddyAvailability(value: BuddyAvailability)

    fun getBuddyAvailability(): BuddyAvailability
}
