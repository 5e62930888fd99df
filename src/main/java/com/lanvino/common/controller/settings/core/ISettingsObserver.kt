/*
 * Told by Settings of a changed setting it registered for, one setting per call.
 */
package com.lanvino.common.controller.settings.core

import com.lanvino.common.controller.settings.ESetting

fun interface ISettingsObserver {
    fun onSettingsChanged(changedSettings: Set<ESetting>)
}
