package com.lanvino.common.controller.settings.branding

/** How the notification service reaches the app. */
enum class ESnsType {
    Push,
}
