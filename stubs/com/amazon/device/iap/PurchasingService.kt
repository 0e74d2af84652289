// Stand-in for the Amazon Appstore In-App Purchasing service: holds no receipt until grantForTest adds one.
package com.amazon.device.iap

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse
import java.util.UUID

interface PurchasingListener {
    fun onUserDataResponse(response: UserDataResponse)
    fun onProductDataResponse(response: ProductDataResponse)
    fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse)
    fun onPurchaseResponse(response: PurchaseResponse)
}

/** Answers go to the registered listener on the main thread. */
object PurchasingService {
    private var listener: PurchasingListener? = null
    private val receipts = ArrayList<Receipt>()
    private val user = UserData(UUID.randomUUID().toString(), "US")

    fun registerListener(context: Context, listener: PurchasingListener) {
        this.listener = listener
    }

    /** Lists every receipt held, whatever [reset]. */
    fun getPurchaseUpdates(reset: Boolean) = answer { id, l ->
        val list = synchronized(receipts) { ArrayList(receipts) }
        // reset is ignored here; the real service, given false, returns only receipts not reported
        // since the previous call.
        l.onPurchaseUpdatesResponse(PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, list, false))
    }

    fun getProductData(skus: Set<String>) = answer { id, l ->
        l.onProductDataResponse(ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, emptySet()))
    }

    /** Unpaid (FAILED) unless grantForTest holds a receipt for [sku]: then that receipt. */
    fun purchase(sku: String) = answer { id, l ->
        val r = synchronized(receipts) { receipts.firstOrNull { it.sku == sku } }
        val status = if (r == null) PurchaseResponse.RequestStatus.FAILED else PurchaseResponse.RequestStatus.SUCCESSFUL
        l.onPurchaseResponse(PurchaseResponse(id, status, user, r))
    }

    /**
     * Does nothing here; the real service reports the fulfillment to the Appstore.
     */
    fun notifyFulfillment(receiptId: String, fulfillmentResult: FulfillmentResult) {}

    /** Test hook: the test's user holds a receipt for [sku]. */
    fun grantForTest(sku: String) {
        synchronized(receipts) { receipts += Receipt(UUID.randomUUID().toString(), sku, ProductType.ENTITLED) }
    }

    fun resetForTest() = synchronized(receipts) { receipts.clear() }

    private fun answer(respond: (RequestId, PurchasingListener) -> Unit): RequestId {
        val id = RequestId()
        Handler(Looper.getMainLooper()).post { listener?.let { respond(id, it) } }
        return id
    }
}
