package com.lanvino.common.controller.license

/** The base licence the app holds. */
enum class EBaseLicenseType { eNone, eFree, eTrial }
