/*
 * Maps an icon name to a drawable resource id, ignoring letter case, and returns null for a blank
 * name or for any name other than the three listed keys.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import com.lanvino.voip.R
import java.util.Locale

object QuickStartCustomItemIconMap {
    private val map = mapOf(
        "dialpad" to R.drawable.tab_icon_phone,
        "megaphone" to R.drawable.ic_announcements,
        "phone_with_arrow" to R.drawable.icon_pushcell,
    )

    fun mapStringToId(iconStringId: String?): Int? {
        if (iconStringId.isNullOrBlank()) return null
        // Locale.ROOT makes lowercasing independent of the device language, so "DIALPAD" matches
        // the "dialpad" key on any device.
        val lowerCaseIconStringId = iconStringId.lowercase(Locale.ROOT)
        return if (map.contains(lowerCaseIconStringId)) map[lowerCaseIconStringId] else null
    }
}
