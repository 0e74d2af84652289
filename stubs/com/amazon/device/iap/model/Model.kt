// Stand-in for the Amazon IAP answer model (com.amazon.device.iap.model), as PurchasingService gives it.
package com.amazon.device.iap.model

import org.json.JSONObject
import java.util.UUID

class RequestId {
    private val id = UUID.randomUUID().toString()
    override fun toString() = id
}

enum class ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

enum class FulfillmentResult { FULFILLED, UNAVAILABLE }

class UserData(val userId: String, val marketplace: String) {
    fun toJSON(): JSONObject = JSONObject().put("userId", userId).put("marketplace", marketplace)
}

class Receipt(val receiptId: String, val sku: String, val productType: ProductType, val isCanceled: Boolean = false) {
    fun toJSON(): JSONObject = JSONObject().put("receiptId", receiptId).put("sku", sku)
        .put("itemType", productType.name).put("isCanceled", isCanceled)

    override fun toString() = toJSON().toString()
}

class UserDataResponse(val requestId: RequestId, val requestStatus: RequestStatus, val userData: UserData) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}

/**
 * Carries no product details, unlike the real response, which also maps each available SKU to its
 * product data.
 */
class ProductDataResponse(val requestId: RequestId, val requestStatus: RequestStatus, val unavailableSkus: Set<String>) {
    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}

class PurchaseUpdatesResponse(
    val requestId: RequestId, val requestStatus: RequestStatus, val userData: UserData,
    val receipts: List<Receipt>, private val more: Boolean
) {
    fun hasMore() = more

    enum class RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}

/** [receipt] is there for SUCCESSFUL and ALREADY_PURCHASED answers only. */
class PurchaseResponse(val requestId: RequestId, val requestStatus: RequestStatus, val userData: UserData, private val r: Receipt?) {
    val receipt: Receipt get() = r!!

    enum class RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }
}
