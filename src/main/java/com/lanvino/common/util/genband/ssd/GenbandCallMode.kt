package com.lanvino.common.util.genband.ssd

/** How a Genband account places a call; the account settings keep the int value. */
enum class GenbandCallMode(val intValue: Int) {
    MOBILE_DATA_CLIENT_MODE_USE_VOIP(0),
    MOBILE_DATA_CLIENT_MODE_USE_CS(1),
    MOBILE_DATA_CLIENT_MODE_USE_SSD(2),
    MOBILE_DATA_CLIENT_MODE_USE_C2DIAL(3),
    MOBILE_DATA_CLIENT_MODE_NONE(4);

    companion object {
        @JvmStatic
        fun fromIntValue(value: Int): GenbandCallMode = values().firstOrNull { it.intValue == value } ?: MOBILE_DATA_CLIENT_MODE_USE_VOIP
    }
}
