package com.lanvino.common.uiframework.screens

/** Names a screen that an activity can show. */
interface IScreenEnum {
    val screenClass: Class<out AbstractScreen<*, *>>
}
