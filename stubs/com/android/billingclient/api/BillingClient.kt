// Stand-in for Google Play Billing (com.android.billingclient.api): connects and answers unpaid; only grantForTest owns a product.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        /**
         * Builds without a listener and without enablePendingPurchases; the real builder throws in
         * both cases.
         */
        fun build() = BillingClient(listener)
    }

    fun startConnection(listener: BillingClientStateListener) {
        // Setup always reports OK, whereas the real client can fail to reach Google Play and call
        // onBillingServiceDisconnected later.
        post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        val list = if (skuType == SkuType.INAPP) synchronized(owned) { owned.map { Purchase(it) } } else emptyList()
        post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), list) }
    }

    /** The flow completes only for a product a test granted; otherwise the user cancels. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val granted = params.skuType == SkuType.INAPP && synchronized(owned) { params.sku in owned }
        post {
            if (!granted) listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            else listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(Purchase(params.sku)))
        }
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        private val owned = LinkedHashSet<String>() // product ids

        fun newBuilder(context: Context) = Builder()

        /** Test hook: the test's user owns [productId] from now on. */
        fun grantForTest(productId: String) {
            synchronized(owned) { owned += productId }
        }

        fun resetForTest() = synchronized(owned) { owned.clear() }

        private fun post(r: () -> Unit) = Handler(Looper.getMainLooper()).post(r)
    }
}

class BillingFlowParams private constructor(internal val sku: String, internal val skuType: String) {
    class Builder internal constructor() {
        private var sku = ""
        private var type = BillingClient.SkuType.INAPP
        fun setSku(sku: String) = apply { this.sku = sku }
        fun setType(type: String) = apply { this.type = type }
        fun build() = BillingFlowParams(sku, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
