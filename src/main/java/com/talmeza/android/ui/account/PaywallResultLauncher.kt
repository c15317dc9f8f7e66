/*
 * Passes the paywall's result to BillingPurchaseManager and reacts to the callback it gets back.
 * Each outcome is first tracked with the page source given at construction. Then the screen is
 * closed on the UI thread. A success or a non-cancel error shows a message dialog whose dismissal
 * finishes the screen.
 */
package com.talmeza.android.ui.account

import com.android.billingclient.api.Purchase
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResultHandler
import com.talmeza.android.billing.BillingPurchaseManager
import com.talmeza.android.billing.BillingPurchaseManager.PaywallCallback
import com.talmeza.android.billing.BillingPurchaseManager.PurchaseErrorInfo
import com.talmeza.android.tracking.RwEventData.UpgradePageSource

class PaywallResultLauncher(
    private val upgradePageSource: UpgradePageSource,
    private val screen: PaywallScreen
) : PaywallResultHandler {

    override fun onActivityResult(result: PaywallResult) {
        BillingPurchaseManager.INSTANCE.handleRevCatPaywallComplete(result, object : PaywallCallback {
            override fun onUpgradeSuccess(purchase: Purchase) {
                recordUpgradeSuccess(purchase, upgradePageSource)
                // The backend result comes on a network thread; the dialog is shown on the UI thread.
                screen.runOnUiThread { showSuccessAndExit(screen) }
            }

            override fun onUpgradeError(errorInfo: PurchaseErrorInfo) {
                recordUpgradeFailure(errorInfo, upgradePageSource)

                screen.runOnUiThread {
                // A user cancel gets no dialog, so the screen finishes at once; any other error
                // subtype shows its message first.
                if (errorInfo !is PurchaseErrorInfo.UserCanceled) {
                    showFailureAndExit(screen, errorInfo)
                } else {
                    screen.finish()
                }
                }
            }
        })
    }
}
