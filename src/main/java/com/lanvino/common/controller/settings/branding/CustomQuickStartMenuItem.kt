package com.lanvino.common.controller.settings.branding

/** A quick start entry of the branding: calls [code]; [icon] names its icon. */
data class CustomQuickStartMenuItem(val code: String, val displayText: String, val icon: String?)
