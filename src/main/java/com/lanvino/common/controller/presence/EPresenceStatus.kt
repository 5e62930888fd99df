/*
 * Presence statuses, each with an icon drawable and a string resource that getString resolves
 * through the given context.
 */
package com.lanvino.common.controller.presence

import android.content.Context
import com.lanvino.common.R

enum class EPresenceStatus(val iconResourceId: Int, private val text: Int) {
    Available(R.drawable.ic_presence_available, R.string.tAvailable),
    Away(R.drawable.ic_presence_away, R.string.tAway),
    Busy(R.drawable.ic_presence_busy, R.string.tBusy),
    /**
     * Shares the busy icon and differs from Busy only in its label.
     */
    OnThePhone(R.drawable.ic_presence_busy, R.string.tOnThePhone),
    Offline(R.drawable.ic_presence_offline, R.string.tOffline);

    fun getString(context: Context): String? = context.getString(text)
}
