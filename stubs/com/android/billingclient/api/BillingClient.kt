// Stand-in for the Play billing client (com.android.billingclient.api). The served client only
// talks to Google Play's billing service on a phone; this one stands for that service at the
// client's API and answers unpaid: details queries answer with the items asked for, the purchase
// flow does not go through (USER_CANCELED reaches the listener), and the purchase flow, purchase and
// history queries find only what a test's own call to holdPurchase put in it. No app code calls
// holdPurchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult internal constructor(val responseCode: Int, val debugMessage: String = "")

class SkuDetails internal constructor(val sku: String, val type: String)

class PurchaseHistoryRecord internal constructor(val skus: List<String>, val purchaseToken: String)

class Purchase(val skus: List<String>, val purchaseToken: String, val purchaseState: Int, acknowledged: Boolean) {
    var isAcknowledged = acknowledged
        internal set

    class PurchasesResult internal constructor(val billingResult: BillingResult, val purchasesList: List<Purchase>?) {
        val responseCode get() = billingResult.responseCode
    }
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var type = ""
        fun setSkusList(skusList: List<String>) = apply { skus = skusList.toList() }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecordList: MutableList<PurchaseHistoryRecord>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val purchases = mutableListOf<Purchase>()
    private val main = Handler(Looper.getMainLooper())

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        // Records nothing; the library's build throws unless this was called.
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates."))
    }

    fun startConnection(listener: BillingClientStateListener) {
        // Reports success at once, within the call; the library answers later, after binding to
        // the Play service, and may report failure.
        listener.onBillingSetupFinished(BillingResult(OK))
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        // Answers within the call; the library calls back later and only for items Play knows.
        listener.onSkuDetailsResponse(BillingResult(OK), params.skusList.map { SkuDetails(it, params.skuType) }.toMutableList())
    }

    /**
     * The flow starts and its result reaches the listener afterwards: the user does not pay, unless
     * a test's own call holds a purchase of the item.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val held = purchases.filter { it.skus.contains(params.skuDetails?.sku) }.toMutableList()
        main.post {
            if (held.isEmpty()) listener.onPurchasesUpdated(BillingResult(USER_CANCELED, "Purchase not completed"), null)
            else listener.onPurchasesUpdated(BillingResult(OK), held)
        }
        return BillingResult(OK)
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(BillingResult(OK), purchases.toMutableList())

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        listener.onPurchaseHistoryResponse(BillingResult(OK), purchases.map { PurchaseHistoryRecord(it.skus, it.purchaseToken) }.toMutableList())
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = purchases.firstOrNull { it.purchaseToken == params.purchaseToken }
        // Changes the held purchase in place; the library's Purchase objects keep the acknowledged
        // state they were read with.
        purchase?.isAcknowledged = true
        listener.onAcknowledgePurchaseResponse(BillingResult(if (purchase != null) OK else ITEM_NOT_OWNED))
    }

    /** For a test's own call only: makes the stand-in hold a purchase, as if the user had paid. */
    fun holdPurchase(purchase: Purchase) {
        purchases += purchase
    }

    companion object {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8

        fun newBuilder(context: Context) = Builder(context)
    }
}
