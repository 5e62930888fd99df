package com.lanvino.common.controller.buddy

import com.lanvino.common.controller.contacts.buddy.Buddy

/** Which buddies a list shows: all, or only those online. */
enum class BuddyAvailability { All, Online }

fun BuddyAvailability.accept(buddy: Buddy): Boolean = accept(buddy.isOnline)

fun BuddyAvailability.accept(isOnline: Boolean): Boolean = this == BuddyAvailability.All || isOnline
