// Stand-in for Google Play Billing (com.android.billingclient.api): connects and answers unpaid; only grantForTest owns a product.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        post { listener.onBillingSetupFinished(result(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        isReady = false
    }

    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        val ready = isReady
        val list = if (ready && skuType == SkuType.INAPP) synchronized(owned) { owned.map { Purchase(it.key, it.value) } } else emptyList()
        post { listener.onQueryPurchasesResponse(result(if (ready) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED), list) }
    }

    /** The flow completes only for a product a test granted; otherwise the user cancels. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return result(BillingResponseCode.SERVICE_DISCONNECTED)
        val token = synchronized(owned) { owned[params.sku] }
        post {
            if (token == null) listener?.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
            else listener?.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(Purchase(params.sku, token)))
        }
        return result(BillingResponseCode.OK)
    }

    companion object {
        private val owned = LinkedHashMap<String, String>() // product id -> purchase token

        fun newBuilder(context: Context) = Builder()

        /** Test hook: the test's user owns [productId] from now on. */
        fun grantForTest(productId: String) {
            synchronized(owned) { owned.getOrPut(productId) { UUID.randomUUID().toString() } }
        }

        fun resetForTest() = synchronized(owned) { owned.clear() }

        private fun result(code: Int) = BillingResult(code, "")
        private fun post(r: () -> Unit) = Handler(Looper.getMainLooper()).post(r)
    }
}

class BillingFlowParams private constructor(val sku: String, val skuType: String) {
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
