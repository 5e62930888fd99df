package com.lanvino.common.controller.billing

/** The items the app sells. */
enum class EBillingItem { BroadWorksFeature }
