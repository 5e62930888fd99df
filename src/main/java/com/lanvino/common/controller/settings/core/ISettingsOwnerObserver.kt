package com.lanvino.common.controller.settings.core

/** Told when the settings change owner (another user logs in). */
fun interface ISettingsOwnerObserver {
    fun onOwnerChanged()
}
