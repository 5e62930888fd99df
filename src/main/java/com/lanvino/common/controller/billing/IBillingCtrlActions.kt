package com.lanvino.common.controller.billing

/** What the app asks of billing. */
interface IBillingCtrlActions {
    fun isPurchased(item: EBillingItem): Boolean
}
