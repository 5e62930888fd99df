package com.lanvino.common.controller.phone

/** Where a call's audio plays. */
enum class EPhoneAudioOutput { Earpiece, Speaker, Bluetooth }
