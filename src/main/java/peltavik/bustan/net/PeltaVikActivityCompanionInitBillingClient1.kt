package peltavik.bustan.net

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

class PeltaVikActivityCompanionInitBillingClient1 : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Only an OK result leads to the purchase check; any other code ends setup with no retry
        // here.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready. You can query purchases here.
            PeltaVikActivity.checkPurchase()
        }
    }

    /**
     * This listener is passed again, so each later disconnect starts another connection attempt.
     */
    override fun onBillingServiceDisconnected() {
        // Restart the connection to the billing service.
        PeltaVikActivity.billingClient.startConnection(this)
    }
}
