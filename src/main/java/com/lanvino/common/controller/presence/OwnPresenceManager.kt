/*
 * Keeps the own presence as two settings and rebuilds it from them on each read.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

/** Keeps the user's own presence in the settings. */
class OwnPresenceManager(private val settings: Settings) {
    /**
     * An unknown stored status name falls back to the setting's default, as getEnum does.
     */
    val presence: OwnPresence
        get() = OwnPresence(settings.getEnum(ESetting.OwnPresenceStatus, EPresenceStatus::class.java), settings.getStr(ESetting.OwnPresenceNote))

    /**
     * Two separate writes; each one notifies that setting's observers only when its text changes.
     */
    fun updateAndSavePresence(presence: OwnPresence) {
        settings.set(ESetting.OwnPresenceStatus, presence.status)
        settings.set(ESetting.OwnPresenceNote, presence.note)
    }
}
