package com.lanvino.common.modules.android

enum class BackgroundOrForegroundState { Foreground, Background }
