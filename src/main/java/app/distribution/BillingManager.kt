/*
 * Wraps the Play Billing client in one shared object that buys in-app items, reports each
 * purchase's outcome and acknowledges purchases. Every request goes through executeServiceRequest:
 * it runs at once when serviceConnected is true, and otherwise only after startConnection finishes
 * setup with code 0. purchaseItem looks up the item's details, launches the billing flow and
 * stores the caller's callback in purchaseCallback. onPurchasesUpdated fires that callback and
 * then resets it, and passes confirmed purchases to handlePurchase, which may turn ads off and
 * acknowledges the purchase. billingClient is lateinit, so it must be assigned before any method
 * here runs.
 */
package app.distribution

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.renvovan.statcalc.AppController
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.PurchasesUpdatedListener

object BillingManager : PurchasesUpdatedListener {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, which is why
     * startConnection and every request need it set first.
     */
    lateinit var billingClient: BillingClient
    /**
     * Only startConnection's listener changes this: true after a setup with code 0, false on
     * disconnect.
     */
    var serviceConnected = false

    /**
     * Acknowledgement results are only logged here; a failed acknowledgement is never retried by
     * this object.
     */
    private val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { billingResult ->
        // 0 = OK
        if (billingResult.responseCode == 0) {
            Log.w("INAPP", "acknowledgePurchaseResponseListener succeeded ${billingResult.debugMessage}")
        } else {
            Log.w(
                "INAPP",
                "acknowledgePurchaseResponseListener failed code: ${billingResult.responseCode} ${billingResult.debugMessage}"
            )
        }
    }

    /**
     * Starts as a no-op and is put back to a no-op after each report, so a stored callback is
     * invoked at most once from onPurchasesUpdated.
     */
    var purchaseCallback: (sku: String?, success: Boolean) -> Unit = { _, _ -> }

    fun purchaseItem(activity: Activity, item: String, callback: (sku: String?, success: Boolean) -> Unit) {
        // If the details query fails or returns an empty list, this block never runs and the
        // caller's callback is never invoked; only the first returned detail is used.
        querySkuDetails(arrayOf(item)) { skuDetails ->
            executeServiceRequest {
                val purchaseParams =
                    BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails[0])
                        .build()
                val responseCode = billingClient.launchBillingFlow(activity, purchaseParams)
                Log.e("INAPP","purchaseFromPlayStore ${responseCode.responseCode} + ${responseCode.debugMessage}")
                // Stored after the flow is launched so that the asynchronous onPurchasesUpdated
                // can report the outcome to this caller.
                purchaseCallback = callback
                // 7 = ITEM_ALREADY_OWNED
                if (responseCode.responseCode == 7) {
                    // The caller hears success with the requested item id at once, while
                    // purchaseCallback stays set for the later update.
                    callback(item, true)
                }
            }
        }
    }

    /**
     * Called by the Billing Library when new purchases are detected.
     */
    override fun onPurchasesUpdated(responseCode: BillingResult, purchases: MutableList<Purchase>?) {
        Log.w("INAPP", "onPurchasesUpdated() got resultCode: ${responseCode.responseCode}")
        Log.w("INAPP", "onPurchasesUpdated() : ${responseCode.debugMessage}")

        // Branch order matters: code 0 or 7 with a null purchase list does not match its own
        // branch and falls to else, which reports failure.
        when {
            // 0 = OK
            responseCode.responseCode == 0 && purchases != null -> {
                // Reports the first SKU of the first purchase, for example "x" from
                // [Purchase(skus=["x","y"])]; an empty list gives null but still success true.
                purchaseCallback(purchases.getOrNull(0)?.skus?.getOrNull(0), true)
                purchaseCallback = { sku, success -> }
                // handlePurchase runs with showMessage left at true, so each purchase in the list
                // can show its own dialog.
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
            }
            // 1 = USER_CANCELED
            responseCode.responseCode == 1 -> {
                purchaseCallback(null, false)
                purchaseCallback = { sku, success -> }
                // Handle an error caused by a user cancelling the purchase flow.
                Log.i("INAPP", "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
            }
            // 7 = ITEM_ALREADY_OWNED
            responseCode.responseCode == 7 && purchases != null -> {
                purchaseCallback(purchases.getOrNull(0)?.skus?.getOrNull(0), true)
                purchaseCallback = { sku, success -> }
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
                Log.w("INAPP", "onPurchasesUpdated() got resultCode: ${responseCode.responseCode}")
                Log.w("INAPP", "onPurchasesUpdated() : ${responseCode.debugMessage}")
            }
            else -> {
                purchaseCallback(null, false)
                purchaseCallback = { sku, success -> }
                // Handle any other error codes.
                Log.w("INAPP", "onPurchasesUpdated() got unknown resultCode: ${responseCode.responseCode}")
                Log.w("INAPP", "onPurchasesUpdated() : ${responseCode.debugMessage}")
            }
        }
    }

    /**
     * Shows the state of the purchase to the user, revokes ads for the ad purchase
     * and acknowledges purchased items.
     */
    fun handlePurchase(purchase: Purchase, showMessage: Boolean = true) {
        // States other than 1 and 2 only reach the log line below.
        when (purchase.purchaseState) {
            // 1 = PURCHASED
            1 -> {

                if (showMessage) {
                    // Passing showMessage as false skips this dialog and the pending one, while
                    // ads and acknowledgement are still handled.
                    AppController.getInstance().showPurchaseDialog(AppController.getInstance().context,  "Successful purchase", "Congrats!!!\nYour purchase was successful")
                }

                // Only the first SKU is checked against the ad purchase id.
                purchase.skus.getOrNull(0)?.let {
                    revokeAdsForPurchase(it)
                }

                // Already acknowledged purchases are skipped, so handling the same purchase twice
                // sends at most one acknowledgement from here.
                if (!purchase.isAcknowledged) { // Acknowledge the purchase.
                    val params =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                    billingClient.acknowledgePurchase(params, acknowledgePurchaseResponseListener)
                }
            }
            // 2 = PENDING
            2 -> {
                if (showMessage) {
                    AppController.getInstance().showPurchaseDialog(AppController.getInstance().context,  "Bending purchase", "Your purchase is still bending")
                }
            }
            else -> {
                //unspecified state
            }
        }
        Log.d("INAPP", "Got a verified purchase: $purchase")
    }

    /**
     * Disables ads when the given purchase is the ad purchase.
     */
    fun revokeAdsForPurchase(purchaseId: String) {
        // Plain string equality, so a purchase of any other item leaves the ads setting unchanged.
        if (purchaseId == AppController.getInstance().preferences.adPurchaseId) {
            AppController.getInstance().preferences.setAdsAllowed(false)
            Log.e("INAPP", "AdsAllowed set to false")
        }
    }

    fun querySkuDetails(items: Array<String>, callback: (List<SkuDetails>) -> Unit) {
        // Query the SkuDetails of the given in-app items
        executeServiceRequest {
            val buyItems = items.toMutableList()

            val builder = SkuDetailsParams.newBuilder()
            // The "inapp" type limits the query to in-app products.
            builder.setSkusList(buyItems).setType("inapp")

            Log.e("INAPP", "querying $buyItems")
            billingClient.querySkuDetailsAsync(builder.build()) { responseCode, skuDetailsList ->
                // 0 = OK
                if (responseCode.responseCode == 0 && (skuDetailsList != null) && (skuDetailsList.isNotEmpty())
                ) {
                    // Only a code 0 with a non-empty list reaches the callback; any failure is
                    // logged and the caller is never told.
                    callback(skuDetailsList)
                } else {
                    Log.e("INAPP", "query failed with exception ${responseCode.responseCode} ${responseCode.debugMessage}skuDetailsList ${skuDetailsList?.size}")
                }
            }
        }
    }

    fun queryPurchases(skuType: String, callback: (Boolean, List<Purchase>?) -> Unit) {
        executeServiceRequest {
            // queryPurchases is synchronous and its result goes to the callback on the thread that
            // runs this request.
            val purchasesResult = billingClient.queryPurchases(skuType)
            // 0 = OK
            if (purchasesResult.responseCode == 0) {
                // Codes 0 and 7 both count as success and pass the purchase list through, which
                // may be null.
                callback(true, purchasesResult.purchasesList)
            } else if(purchasesResult.responseCode == 7) {
                //the user already has this item
                callback(true, purchasesResult.purchasesList)
            } else {
                callback(false, null)
            }
        }
    }

    fun queryPurchaseHistory(
        skuType: String,
        callback: (Boolean, MutableList<PurchaseHistoryRecord>?) -> Unit
    ) {
        executeServiceRequest {
            // query with skuType param
            billingClient.queryPurchaseHistoryAsync(skuType) { billingResult, historyRecords ->
                Log.w("INAPP", "queryPurchaseHistoryAsync() got resultCode: ${billingResult.responseCode} ${billingResult.debugMessage}")
                Log.w("INAPP", "queryPurchaseHistoryAsync() got : ${historyRecords?.size}")

                // 0 = OK; -1, -3, 2, 6, -2 = disconnected, timeout, unavailable, error, not supported
                if (billingResult.responseCode == 0)
                    // Every code other than 0 ends in callback(false, null); the listed codes and
                    // all others are treated the same.
                    callback(true, historyRecords)
                else if (listOf(-1, -3, 2, 6, -2).contains(billingResult.responseCode)
                )
                    callback(false, null)
                else
                    callback(false, null)
            }
        }
    }

    /**
     * Runs after every setup attempt, whatever its result code; the body is empty, so it has no
     * effect.
     */
    fun onSetupResponse(responseCode: Int) {

    }

    /**
     * A new connection attempt starts on every call made while disconnected; if that setup does
     * not return 0, the request is dropped without reaching the caller.
     */
    private fun executeServiceRequest(executeOnSuccess: () -> Unit) {
        Log.w("INAPP", "executeServiceRequest when mIsServiceConnected =" + serviceConnected)
        if (serviceConnected) {
            executeOnSuccess()
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startConnection(executeOnSuccess)
        }
    }

    /**
     * Each call registers a fresh listener, and the given block runs only when that setup returns
     * code 0.
     */
    fun startConnection(executeOnSuccess: () -> Unit) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d("INAPP", "Setup finished. Response code: ${billingResult.responseCode}")
                // 0 = OK
                if (billingResult.responseCode == 0) {
                    // Set before running the request, so any request the block starts runs
                    // directly instead of reconnecting again.
                    serviceConnected = true
                    executeOnSuccess()
                }
                onSetupResponse(billingResult.responseCode)
            }

            override fun onBillingServiceDisconnected() {
                // After a disconnect, the next request through executeServiceRequest starts a new
                // connection.
                serviceConnected = false
            }
        })
    }
}
