/*
 * Mirrors one text setting into a StateFlow. It reads the value once at construction, then rereads
 * it each time a change notification lists the setting. Collectors only see actual changes because
 * MutableStateFlow drops equal values.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The value of a text setting as a StateFlow that follows each change of the setting. */
class StringSettingStateFlow(scope: CoroutineScope, private val settings: Settings, private val setting: ESetting) {
    private val mutableStateFlow = MutableStateFlow(settings.getStr(setting))
    val stateFlow: StateFlow<String> = mutableStateFlow.asStateFlow()

    /**
     * Held in a field so it stays reachable for as long as this object, in case the settings only
     * keep it weakly.
     */
    private val observer = ISettingsObserver { changedSettings ->
        if (setting in changedSettings) mutableStateFlow.value = settings.getStr(setting)
    }

    /**
     * Must follow the observer's declaration because Kotlin runs initialisers in order.
     */
    init {
        settings.attachWeakObserver(observer, setOf(setting))
    }
}
