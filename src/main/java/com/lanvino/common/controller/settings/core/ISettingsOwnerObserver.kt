package com.lanvino.common.controller.settings.core

/** Told when the settings change hands to another owner. */
fun interface ISettingsOwnerObserver {
    fun onOwnerChanged()
}
