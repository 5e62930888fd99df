/*
 * Stand-in for the app's billing, whose store can't be had here: nothing is paid, so every item
 * answers unpaid; only a test's own call to [recordPurchase] records a purchase.
 */
package com.lanvino.common.controller.billing

class BillingCtrl : IBillingCtrlActions {
    private val purchased = mutableSetOf<EBillingItem>()

    override fun isPurchased(item: EBillingItem): Boolean = item in purchased

    /** What a completed purchase does; called by tests only. */
    fun recordPurchase(item: EBillingItem) {
        purchased.add(item)
    }
}
