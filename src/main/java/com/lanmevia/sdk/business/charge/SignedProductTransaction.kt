/*
 * Represents a purchase known by product id, token, signature and purchase time, with an order id
 * derived from the app id, product id and time. Its finishPurchase makes no billing call. It only
 * records the token in the key-value store when the last status pair ends with "^9999^2", and
 * isTokenFiltered later reports such tokens as filtered while filtering is enabled.
 */
package com.lanmevia.sdk.business.charge

import com.lanmevia.sdk.business.ChargeData
import com.lanmevia.sdk.business.PrefsProvider
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.storage.KeyValueStore
import com.lanmevia.sdk.common.util.DebugUtil

class SignedProductTransaction(
    private val productId: String,
    private val purchaseToken: String,
    private val signature: String,
    private val purchaseTime: Long
) : ChargeTransaction(true) {

    /**
     * The id is computed once at construction from "appId^productId^purchaseTime", so the same
     * three values always give the same digest input.
     */
    private val orderId: String =
        "GR_${DebugUtil.digest("${SdkRuntime.manager.appId}^$productId^$purchaseTime")}"

    override fun getCurrency(): String {
        return SdkRuntime.loginManager.getUid() ?: (SdkRuntime.manager.appName)
    }

    override fun getOrderId(): String = orderId

    override fun getProductId(): String = productId

    override fun getOrderSn(): String? {
        return null
    }

    override fun getPurchaseTimeText(): String? {
        if (!isTimeEnabled()) {
            return null
        }
        return if (purchaseTime > 0) purchaseTime.toString() else null
    }

    override fun buildParams(products: ProductCatalog): Map<String, Any?> {
        val token = SdkRuntime.loginManager.getUserToken()
        val order = orderId
        val session = SdkRuntime.deviceInfo
        val data = ChargeData("${token},${order},${session.did}")
        val productId = this.productId
        // Only four keys are sent; money, currency and order_sn are not included for this kind of
        // transaction.
        return mutableMapOf<String, Any?>(
            "purchase_token" to purchaseToken,
            "product_id" to productId,
            "data" to data,
            "package_name" to ActivityHolder.appContext()!!.packageName,
        )
    }

    /**
     * 判断该充值是否已被标记为跳过.
     * @return 是否需要跳过
     */
    override fun isTokenFiltered(uid: String): Boolean {
        if (isFilterEnabled()) {
            // Only the presence of the key is checked, not its stored value.
            val filterTokenKey = "t_filter_token_" + DebugUtil.digest(purchaseToken)
            val filterTokens = KeyValueStore.getInstance()!!
            if (filterTokens.containsKey(filterTokenKey)) {
                return true
            }
        }
        return super.isTokenFiltered(uid)
    }

    override fun finishPurchase() {
        val status: Pair<String, String>? = pairFlow.value
        if (status?.second?.endsWith("^9999^2") == true) {
            // This builds the same key as isTokenFiltered, so storing it here makes later
            // isTokenFiltered calls return true when filtering is enabled.
            val filterTokenKey = "t_filter_token_" + DebugUtil.digest(purchaseToken)
            //加入跳过列表
            PrefsProvider.get(KeyValueStore).putBoolean(filterTokenKey, true)
        }
    }

}
