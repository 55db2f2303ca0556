package com.lanmevia.sdk.business.charge

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.lanmevia.sdk.business.ChargeData
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.ReportEvent
import com.lanmevia.sdk.common.util.DebugUtil

class GooglePurchaseTransaction(
    private val billingClient: BillingClient,
    private val purchase: Purchase
) : ChargeTransaction(false) {

    private val profileId = purchase.accountIdentifiers?.obfuscatedProfileId
    /**
     * A profile id starting with ",1" is taken as carrying no usable fields, so all four
     * TransactionInfo values stay null. A null profile id also gives all nulls through split.
     */
    private val isOldPurchase = profileId?.startsWith(",1") == true
    private val transactionInfo =
        if (isOldPurchase) TransactionInfo(null, null, null, null) else TransactionInfo.split(profileId)

    // ==================== 订单属性 ====================

    override fun getOrderId(): String {
        // Play may leave orderId null; the fallback is "GR_" plus DebugUtil.digest of the purchase
        // token.
        return purchase.orderId
            ?: "GR_${DebugUtil.digest(purchase.purchaseToken)}"
    }

    /**
     * Only the first product of the purchase is used, and an empty product list would throw here.
     */
    override fun getProductId(): String = purchase.products[0]

    override fun getCurrency(): String {
        // The chain tries the first two characters of orderSn when it is longer than two ("AB123"
        // gives "AB"), then a non-empty region, then the login uid, then the app name. An orderSn
        // of exactly two characters is skipped, not used whole.
        return transactionInfo.orderSn?.takeIf { it.isNotEmpty() && it.length > 2 }
            ?.substring(0, 2)
            ?: transactionInfo.region?.takeIf { it.isNotEmpty() }
                ?: SdkRuntime.loginManager.getUid() ?: (SdkRuntime.manager.appName)
    }

    override fun getOrderSn(): String? = transactionInfo.orderSn

    override fun buildParams(products: ProductCatalog): Map<String, Any?> {
        val token = SdkRuntime.loginManager.getUserToken()
        val orderSn = purchase.orderId
        val session = SdkRuntime.deviceInfo
        val data = ChargeData("${token},${orderSn},${session.did}")
        val productId = getProductId()
        val priceEntry = products.getPriceAndCurrency(productId)
        // Amount and currency come from the profile-id fields when they are non-empty, else from
        // the catalog's saved price. For example, an empty num with a cached ("4.99", "USD") sends
        // money "4.99"; with neither source, an empty string is sent.
        val num: String = transactionInfo.num?.takeIf { it.isNotEmpty() } ?: priceEntry?.first ?: ""
        val currency: String = transactionInfo.currency?.takeIf { it.isNotEmpty() } ?: priceEntry?.second ?: ""
        return mutableMapOf<String, Any?>(
            "purchase_token" to purchase.purchaseToken,
            "product_id" to productId,
            "data" to data,
            "package_name" to ActivityHolder.appContext()!!.packageName,
            "money" to num,
            "currency" to currency,
            "order_sn" to transactionInfo.orderSn,
        )
    }

    override fun getPurchaseTimeText(): String? {
        if (!isTimeEnabled()) {
            return null
        }
        return if (purchase.purchaseTime > 0) purchase.purchaseTime.toString() else null
    }

    override fun finishPurchase() {
        // The status is read when finishPurchase is called, so its value at that moment decides
        // between acknowledging and consuming.
        val status = statusFlow.value
        // 状态为2或3时确认购买，否则消耗
        if (status != 2 && status != 3) {
            consume()
        } else {
            acknowledge()
        }
    }

    private fun acknowledge() {
        val params: AcknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        // The callback runs later on the billing client's side; only a non-OK response code leads
        // to a report.
        billingClient.acknowledgePurchase(params) { res -> onAcknowledgeResult(res) }
    }

    private fun consume() {
        val params: ConsumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.consumeAsync(params) { billingResult: BillingResult, purchaseToken: String? ->
            this.onConsumeResult(
                billingResult,
                purchaseToken
            )
        }
    }

    fun getPurchase(): Purchase = purchase

    private fun onAcknowledgeResult(res: BillingResult) {
        if (res.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            ErrorReporter.report(
                ReportEvent(
                    "Charge_transaction_finish_error",
                    "code:" + res.getResponseCode() + ",msg:" + res.getDebugMessage() + ",orderSn:" + transactionInfo.orderSn
                )
            )
        }
    }

    /**
     * The purchaseToken from the callback is not used, and unlike the acknowledge report the
     * message carries no orderSn.
     */
    private fun onConsumeResult(billingResult: BillingResult, purchaseToken: String?) {
        val responseCode = billingResult.getResponseCode()
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            val msg: String =
                "code:" + responseCode + ",msg:" + billingResult.getDebugMessage()
            ErrorReporter.report(ReportEvent("Charge_transaction_finish_error", msg))
        }
    }
}
