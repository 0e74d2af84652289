/*
 * Listens for Amazon in-app purchasing responses and turns them into the shared
 * PeltaVikActivity.entitled flag. A successful product lookup and a failed purchase both request
 * purchase updates. That response walks every receipt through handleReceipt and asks for another
 * page while hasMore() is true. Only ENTITLED receipts change state: a cancelled one clears the
 * flag, and any other sets it and reports fulfillment. Failed or unsupported requests clear the
 * flag, so whichever response arrives last decides its value, while user-data responses are only
 * logged.
 */
package peltavik.bustan.net

import android.util.Log

import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse

class AmazonObserver : PurchasingListener {
    // called when a response is received for a UserDataRequest
    override fun onUserDataResponse(response: UserDataResponse) {
        val requestStatus = response.requestStatus
        val requestId = response.requestId
        Log.d(
            TAG, "onGetUserDataResponse: requestId ($requestId) userIdRequestStatus: " +
                    requestStatus + ")"
        )
        // Only logs the outcome; the user id and marketplace are not stored or used anywhere else
        // in this class.
        when (requestStatus) {
            UserDataResponse.RequestStatus.SUCCESSFUL -> Log.d(
                TAG, "onUserDataResponse: get user id (" + response.userData.userId +
                        ", marketplace (" + response.userData.marketplace + ") "
            )
            UserDataResponse.RequestStatus.FAILED, UserDataResponse.RequestStatus.NOT_SUPPORTED -> Log.d(
                TAG,
                "onUserDataResponse failed, status code is $requestStatus"
            )
        }
    }

    //
    // called when a response is received for a ProductDataRequest
    //
    override fun onProductDataResponse(response: ProductDataResponse) {
        val status = response.requestStatus
        Log.d(TAG, "onProductDataResponse: RequestStatus ($status)")
        when (status) {
            ProductDataResponse.RequestStatus.SUCCESSFUL -> {
                Log.d(
                    TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs"
                )
                Log.d(TAG, "onProductDataResponse: " + response.unavailableSkus.size + " unavailable skus")

                Log.d(TAG, "getpurchaseupdates 3 called again")
                // A successful product query leads on to a purchase-updates request with reset set
                // to false, so existing receipts are applied only after this step.
                PurchasingService.getPurchaseUpdates(false)
            }
            ProductDataResponse.RequestStatus.NOT_SUPPORTED, ProductDataResponse.RequestStatus.FAILED -> {
                Log.d(TAG, "onProductDataResponse: failed, should retry request")
                // No receipt is examined here, yet the flag is cleared; it stays false until a
                // later response sets it.
                PeltaVikActivity.entitled = false
            }
        }
    }

    //
    // called when a response is received for a PurchaseUpdatesRequest
    //
    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
        val status = response.requestStatus
        val userid = response.userData.userId
        val jsonuserdata = response.userData.toJSON()
        Log.d(
            TAG, "onPurchaseUpdatesResponse: requestId (" + response.requestId + ") purchaseUpdatesResponseStatus (" +
                    status + ") userId (" + userid + ") JSON:" + jsonuserdata
        )
        when (status) {
            PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL -> {
                Log.d(
                    TAG,
                    "receipts:" + response.receipts
                )
                // Receipts are handled in order, so with several ENTITLED receipts the last one
                // wins, e.g. an active one followed by a cancelled one leaves entitled false.
                for (receipt in response.receipts) { // handle active receipts
                    Log.d(TAG, "handle receipt $receipt")
                    handleReceipt(
                        response.requestId.toString(),
                        receipt, response.userData
                    )
                }

                // if there are more pages of data to obtain, repeat the request
                if (response.hasMore()) {
                    // Each further page comes back as a new call to this method, so receipts are
                    // applied page by page rather than from one combined list.
                    Log.d(TAG, "getpurchaseupdates 1 called again")
                    PurchasingService.getPurchaseUpdates(false)
                }
            }
            PurchaseUpdatesResponse.RequestStatus.FAILED, PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED -> {
                Log.d(TAG, "onProductDataResponse: failed, should retry request")
                // No new request is made from this branch.
                PeltaVikActivity.entitled = false
            }
        }
    }

    //
    // called when a response is received for a PurchaseRequest
    //
    override fun onPurchaseResponse(response: PurchaseResponse) {
        val requestId = response.requestId.toString()
        val userId = response.userData.userId
        val status = response.requestStatus
        Log.d(
            TAG, "onPurchaseResponse: requestId ($requestId) userId ($userId)" +
                    " purchaseRequestStatus ($status)"
        )
        when (status) {
            PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                val receipt = response.receipt
                Log.d(
                    TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON()
                )
                // Entitlement changes only if the receipt is ENTITLED; consumable and subscription
                // receipts leave the flag as it was.
                handleReceipt(requestId, receipt, response.userData)
            }
            PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> {
                // already purchased case
                val receipt = response.receipt
                Log.i(
                    TAG,
                    "onPurchaseResponse: already purchased, you should verify the entitlement purchase on your side and make sure the purchase was granted to customer"
                )
                // The flag is set before handleReceipt, which can still clear it when the receipt
                // is cancelled.
                PeltaVikActivity.entitled = true
                handleReceipt(requestId, receipt, response.userData)
            }
            PurchaseResponse.RequestStatus.INVALID_SKU -> {
                // invalid SKU case
                Log.d(
                    TAG,
                    "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already."
                )
                PeltaVikActivity.entitled = false
            }
            PurchaseResponse.RequestStatus.FAILED, PurchaseResponse.RequestStatus.NOT_SUPPORTED -> {
                Log.d(TAG, "getpurchaseupdates 2 called")
                // The updates request is sent before the flag is cleared. Its response arrives
                // later through onPurchaseUpdatesResponse and can set entitled back to true from
                // an active receipt.
                PurchasingService.getPurchaseUpdates(false)
                Log.d(
                    TAG,
                    "onPurchaseResponse: failed so remove purchase request from local storage"
                )
                PeltaVikActivity.entitled = false
            }
        }
    }

    /**
     * Performed to handle an item data purchase. Grants entitlement if the purchase was valid.
     */
    fun handleReceipt(requestId: String?, receipt: Receipt, userData: UserData) {
        Log.d(TAG, "handlereceipt called")
        // CONSUMABLE and SUBSCRIPTION fall into empty branches, so only ENTITLED receipts reach
        // any state change.
        when (receipt.productType) {
            ProductType.CONSUMABLE -> {
            }
            ProductType.ENTITLED -> handleEntitlementPurchase(receipt, userData)
            ProductType.SUBSCRIPTION -> {
            }
        }
    }

    private fun handleEntitlementPurchase(receipt: Receipt, userData: UserData?) {
        try {
            Log.d(TAG, "handleentitlement called")
            // A cancelled receipt counts as revoked, so the flag is cleared and no fulfillment is
            // reported.
            if (receipt.isCanceled) {
                Log.d(TAG, "Revoked!!")
                PeltaVikActivity.entitled = false
            } else {
                Log.d(TAG, "Purchased!!")
                // Purchased!
                PeltaVikActivity.entitled = true
                // The flag is already true when fulfillment is reported, so a failure here is only
                // logged and does not undo the grant.
                try {
                    PurchasingService.notifyFulfillment(
                        receipt.receiptId,
                        FulfillmentResult.FULFILLED
                    )
                } catch (t: Throwable) {
                    Log.e(
                        TAG,
                        "Failed to grant entitlement purchase, with error " + t.message
                    )
                }
            }
        } catch (e: Throwable) {
        }
    }

    companion object {
        /**
         * This log tag is shared by every message this listener writes.
         */
        private const val TAG = "SyncInApp"
    }
}
