/*
 * The charge events on Google Play Billing. ChargeProducts refreshes the backend catalog and asks
 * Play for the prices. Charge creates a backend order and opens Play's purchase flow with the order
 * in the profile id. Each purchase Play reports is verified by the backend, handed to the game's
 * charge callback and kept until the game calls chargeFinish with its order number, which consumes
 * or acknowledges it. ChargeRecovery does the same for the purchases Play still lists as owned.
 * While Play's billing service is unavailable, ChargeProducts answers with the catalog's prices
 * and the others fail.
 */
package com.lanmevia.sdk.business.charge

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.lanmevia.sdk.Lanmevia_ChargeOptions
import com.lanmevia.sdk.Lanmevia_DataCharge
import com.lanmevia.sdk.Lanmevia_DataChargeProduct
import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.business.resultName
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.ReportEvent
import com.lanmevia.sdk.common.event.EventBinding
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.event.EventHandlerContext
import com.lanmevia.sdk.common.event.EventModule
import com.lanmevia.sdk.common.event.EventQueue
import com.lanmevia.sdk.common.event.EventRule
import com.lanmevia.sdk.common.event.EventSpec
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.common.http.HttpClient
import com.lanmevia.sdk.common.http.HttpRequest
import com.lanmevia.sdk.common.logger.TaggedLogger
import com.lanmevia.sdk.common.util.getLong
import com.lanmevia.sdk.common.util.getString
import java.math.BigDecimal

class ChargeModule : EventModule, PurchasesUpdatedListener {
    private val catalog = ProductCatalog()
    private val productInfos = HandlerProductInfos()
    /** Products of the last ChargeProducts, by store product id. */
    private val products = mutableMapOf<String, ChargeProduct>()
    /** Verified purchases waiting for chargeFinish, by order number. */
    private val pending = mutableMapOf<String, ChargeTransaction>()
    /** Callbacks waiting for the billing connection, given Play's response code. */
    private val waiters = mutableListOf<(Int) -> Unit>()
    /** Charges whose purchase flow is open; onPurchasesUpdated posts their results. */
    private var charging = 0

    private val billingClient: BillingClient by lazy {
        BillingClient.newBuilder(ActivityHolder.appContext()!!)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
    }

    override fun getEventBindings(): List<EventRule<*, *>> = listOf(
        EventBinding(BusinessEvent.ChargeSetCallback.ordinal, ::callChargeSetCallback),
        EventBinding(BusinessEvent.ChargeProducts.ordinal, ::callChargeProducts)
            .dependsOn(BusinessEvent.Init.ordinal),
        EventBinding(BusinessEvent.Charge.ordinal, ::callCharge)
            .dependsOn(BusinessEvent.Login.ordinal),
        EventBinding(BusinessEvent.ChargeRecovery.ordinal, ::callChargeRecovery)
            .dependsOn(BusinessEvent.Login.ordinal),
        EventBinding(BusinessEvent.ChargeFinished.ordinal, ::callChargeFinished),
        EventBinding(BusinessEvent.ManageSubscriptions.ordinal, ::callManageSubscriptions),
    )

    override fun getSubscriptions(): List<EventSpec<*>> = emptyList()

    override fun registerEvents(queue: EventQueue) {}

    private fun callChargeSetCallback(id: Int, fn: (Int, String, Lanmevia_DataCharge) -> Unit, ctx: EventHandlerContext) {
        SdkRuntime.chargeCallback.value = fn
        EventBus.post(id, 1, LoginError.Success.ordinal)
    }

    /**
     * Answers with the backend catalog's products among [ids], in the asked order, with Play's
     * prices where Play gives them; while billing is unavailable, with the catalog's prices.
     */
    private fun callChargeProducts(id: Int, ids: List<String>, ctx: EventHandlerContext) {
        productInfos.fetchProductInfos { map, version ->
            // A failed request or an unchanged catalog (null map) keeps the cached one.
            if (map != null) catalog.saveProducts(map, version)
            val storeIds = ids.map(::storeProductId).filter { catalog.getProductInfo(it) != null }
            val answer = { details: List<ProductDetails> ->
                val found = details.associateBy { it.productId }
                val list = storeIds.map { productId ->
                    found[productId]?.let(::productOf) ?: catalog.getProductInfo(productId)!!.toProduct(productId, null)
                }
                list.forEach { products[it.id] = it }
                EventBus.post(id, 1, LoginError.Success.ordinal, list.map {
                    Lanmevia_DataChargeProduct(it.id, it.name, it.money, it.num, it.currency)
                })
            }
            connect { code ->
                if (code == BillingClient.BillingResponseCode.OK) return@connect queryDetails(storeIds, answer)
                logger.info { "products,billing=$code" }
                answer(emptyList())
            }
        }
    }

    private fun callCharge(id: Int, options: Lanmevia_ChargeOptions, ctx: EventHandlerContext) {
        val productId = storeProductId(options.productId)
        connect { code ->
            if (code != BillingClient.BillingResponseCode.OK) {
                fail(id, "charge,billing=$code")
                return@connect
            }
            val cached = products[productId]?.extra as? ProductDetails
            if (cached != null) {
                createOrder(id, cached)
                return@connect
            }
            queryDetails(listOf(productId)) { details ->
                val found = details.firstOrNull { it.productId == productId }
                if (found == null) {
                    fail(id, "charge,no product $productId")
                } else {
                    productOf(found)?.let { products[productId] = it }
                    createOrder(id, found)
                }
            }
        }
    }

    /**
     * Asks the backend for an order of [details]' product, then opens Play's purchase flow with the
     * order's "orderSn^num^currency^region" as profile id, which GooglePurchaseTransaction reads.
     */
    private fun createOrder(id: Int, details: ProductDetails) {
        val product = products[details.productId]
        val params = mapOf(
            "uid" to SdkRuntime.loginManager.getUid(),
            "token" to SdkRuntime.loginManager.getUserToken(),
            "product_id" to details.productId,
            "money" to product?.num,
            "currency" to product?.currency,
        )
        val request = HttpRequest("POST", SdkRuntime.buildUserUrl(ORDER_PATH))
        HttpClient.send(request, params, RETRY_TIMES) { error, response, _ ->
            val info = TransactionInfo.parse(response?.body)
            TaskExecutor.post {
                if (error != null || response?.json()?.getLong("ret") != 1L || info.orderSn.isNullOrEmpty()) {
                    fail(id, "order,err=$error,body=${response?.body}")
                } else {
                    launch(id, details, info)
                }
            }
        }
    }

    private fun launch(id: Int, details: ProductDetails, info: TransactionInfo) {
        val activity = ActivityHolder.activity ?: return fail(id, "launch,no activity")
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
        // A subscription is bought through one of its offers; the first is its base plan's.
        details.subscriptionOfferDetails?.firstOrNull()?.let { productParams.setOfferToken(it.offerToken) }
        val profileId = listOf(info.orderSn, info.num, info.currency, info.region).joinToString("^") { it ?: "" }
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams.build()))
            .setObfuscatedProfileId(profileId)
            .build()
        val result = billingClient.launchBillingFlow(activity, flowParams)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            fail(id, "launch,code=${result.responseCode},msg=${result.debugMessage}")
        } else {
            charging++
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        TaskExecutor.post {
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                logger.info { "purchase,code=${result.responseCode},msg=${result.debugMessage}" }
                endCharge(0)
                return@post
            }
            // A pending purchase is credited once Play reports it bought, here or in a recovery.
            val bought = purchases.orEmpty()
                .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .map { transactionOf(it, boughtType(it.products[0])) }
            if (bought.isEmpty()) {
                endCharge(1)
            } else {
                verifyAll(bought) { verified -> endCharge(if (verified > 0) 1 else 0) }
            }
        }
    }

    /** Posts the result of the oldest open charge; purchases nobody is charging for post nothing. */
    private fun endCharge(status: Int) {
        if (charging == 0) return
        charging--
        EventBus.post(
            BusinessEvent.Charge.ordinal,
            status,
            if (status == 1) LoginError.Success.ordinal else LoginError.Fail.ordinal,
        )
    }

    /** Status 1 when nothing was restored, 2 when some purchase was, 0 on failure. */
    private fun callChargeRecovery(id: Int, data: Any?, ctx: EventHandlerContext) {
        connect { code ->
            if (code != BillingClient.BillingResponseCode.OK) {
                fail(id, "recovery,billing=$code")
                return@connect
            }
            queryPurchases(BillingClient.ProductType.INAPP) { inApp ->
                queryPurchases(BillingClient.ProductType.SUBS) { subs ->
                    val owned = inApp.map { transactionOf(it, ProductCatalog.PRODUCT_TYPE_CONSUMABLE) } +
                        subs.map { transactionOf(it, ProductCatalog.PRODUCT_TYPE_SUBSCRIPTION) }
                    owned.forEach { it.restored.value = true }
                    verifyAll(owned) { verified ->
                        EventBus.post(id, if (verified > 0) 2 else 1, LoginError.Success.ordinal)
                    }
                }
            }
        }
    }

    private fun callChargeFinished(id: Int, orderSn: String, ctx: EventHandlerContext) {
        val transaction = pending.remove(orderSn) ?: return fail(id, "finish,unknown orderSn=$orderSn")
        transaction.finishPurchase()
        EventBus.post(id, 1, LoginError.Success.ordinal)
    }

    /** Opens Play's subscription page of [sku], or the list of all subscriptions without one. */
    private fun callManageSubscriptions(id: Int, sku: String?, ctx: EventHandlerContext) {
        val activity = ActivityHolder.activity ?: return fail(id, "subscriptions,no activity")
        val uri = Uri.parse(SUBSCRIPTIONS_URL).buildUpon()
        if (!sku.isNullOrEmpty()) {
            uri.appendQueryParameter("sku", sku).appendQueryParameter("package", activity.packageName)
        }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri.build()))
            EventBus.post(id, 1, LoginError.Success.ordinal)
        } catch (e: ActivityNotFoundException) {
            fail(id, "subscriptions,$e")
        }
    }

    /**
     * Verifies each of [transactions] with the backend; a verified one goes to the game's charge
     * callback and waits for chargeFinish. [fn] gets how many were verified.
     */
    private fun verifyAll(transactions: List<ChargeTransaction>, fn: (Int) -> Unit) {
        var left = transactions.size
        var verified = 0
        if (left == 0) return fn(0)
        transactions.forEach { transaction ->
            verify(transaction) { ok ->
                if (ok) verified++
                if (--left == 0) fn(verified)
            }
        }
    }

    private fun verify(transaction: ChargeTransaction, fn: (Boolean) -> Unit) {
        if (transaction.isTokenFiltered(SdkRuntime.loginManager.getUid() ?: "")) return fn(false)
        val orderSn = transaction.getOrderSn()
        val url = if (orderSn.isNullOrEmpty()) SdkRuntime.buildUserUrl(VERIFY_PATH)
        else SdkRuntime.buildOrderUrl(orderSn, VERIFY_PATH)
        val params = transaction.buildParams(catalog) + ("purchase_time" to transaction.getPurchaseTimeText())
        HttpClient.send(HttpRequest("POST", url), params, RETRY_TIMES) { error, response, _ ->
            val json = response?.json()
            TaskExecutor.post {
                val sn = json?.getString("order_sn")
                if (error != null || json?.getLong("ret") != 1L || sn.isNullOrEmpty()) {
                    ErrorReporter.report(
                        ReportEvent("Charge_verify_fail", "err:$error,orderId:${transaction.getOrderId()}")
                    )
                    fn(false)
                    return@post
                }
                transaction.pairFlow.value = sn to (json.getString("status") ?: "")
                pending[sn] = transaction
                SdkRuntime.chargeCallback.value?.invoke(
                    1,
                    resultName(LoginError.Success),
                    Lanmevia_DataCharge(sn, transaction.getProductId(), transaction.getOrderId()),
                )
                fn(true)
            }
        }
    }

    /** A transaction of [purchase] whose type comes from the catalog, else [defaultType]. */
    private fun transactionOf(purchase: Purchase, defaultType: Int): ChargeTransaction =
        GooglePurchaseTransaction(billingClient, purchase).also {
            it.statusFlow.value = catalog.getProductCount(it.getProductId()) ?: defaultType
        }

    /** The type of a product bought just now that the catalog lacks, from Play's details. */
    private fun boughtType(productId: String): Int =
        if ((products[productId]?.extra as? ProductDetails)?.productType == BillingClient.ProductType.SUBS) {
            ProductCatalog.PRODUCT_TYPE_SUBSCRIPTION
        } else {
            ProductCatalog.PRODUCT_TYPE_CONSUMABLE
        }

    /** A game product id of the catalog maps to its store product id; any other id is kept. */
    private fun storeProductId(id: String): String =
        if (catalog.getProductInfo(id) != null) id else catalog.findProductIdByGameProductId(id) ?: id

    /** The product of Play's [details], with its price stored for the verification. */
    private fun productOf(details: ProductDetails): ChargeProduct? {
        val oneTime = details.oneTimePurchaseOfferDetails
        // A subscription's price is the last phase of its first offer, the recurring one.
        val phase = details.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()
        val money = oneTime?.formattedPrice ?: phase?.formattedPrice ?: return null
        val micros = oneTime?.priceAmountMicros ?: phase!!.priceAmountMicros
        val currency = oneTime?.priceCurrencyCode ?: phase!!.priceCurrencyCode
        val num = BigDecimal.valueOf(micros, 6).stripTrailingZeros().toPlainString()
        catalog.savePrice(details.productId, num, currency)
        return ChargeProduct(details.productId, details.name, money, num, currency, details)
    }

    /** Play's details of [ids]; subscriptions (catalog type 3) are asked apart from the rest. */
    private fun queryDetails(ids: List<String>, fn: (List<ProductDetails>) -> Unit) {
        val byType = ids.distinct().groupBy {
            if (catalog.getProductCount(it) == ProductCatalog.PRODUCT_TYPE_SUBSCRIPTION) BillingClient.ProductType.SUBS
            else BillingClient.ProductType.INAPP
        }
        val found = mutableListOf<ProductDetails>()
        var left = byType.size
        if (left == 0) return fn(found)
        for ((type, list) in byType) {
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(list.map {
                    QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
                })
                .build()
            billingClient.queryProductDetailsAsync(params) { result, details ->
                TaskExecutor.post {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        found.addAll(details)
                    } else {
                        logger.info { "details,type=$type,code=${result.responseCode}" }
                    }
                    if (--left == 0) fn(found)
                }
            }
        }
    }

    /** The bought (not pending) purchases of [type] that Play lists as owned. */
    private fun queryPurchases(type: String, fn: (List<Purchase>) -> Unit) {
        val params = QueryPurchasesParams.newBuilder().setProductType(type).build()
        billingClient.queryPurchasesAsync(params) { result, purchases ->
            TaskExecutor.post {
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    logger.info { "purchases,type=$type,code=${result.responseCode}" }
                }
                fn(purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED })
            }
        }
    }

    /** Calls [fn] with Play's response code once billing is connected or has failed to connect. */
    private fun connect(fn: (Int) -> Unit) {
        if (billingClient.isReady) return fn(BillingClient.BillingResponseCode.OK)
        waiters.add(fn)
        if (waiters.size > 1) return
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                TaskExecutor.post {
                    logger.debug { "setup,code=${result.responseCode},msg=${result.debugMessage}" }
                    val waiting = waiters.toList()
                    waiters.clear()
                    waiting.forEach { it(result.responseCode) }
                }
            }

            // The next request connects again.
            override fun onBillingServiceDisconnected() {
                logger.info { "billing disconnected" }
            }
        })
    }

    /** Posts failure (0, Fail) with [data] for event [id], logging [reason]. */
    private fun fail(id: Int, reason: String, data: Any? = null) {
        logger.info { "fail,$reason" }
        EventBus.post(id, 0, LoginError.Fail.ordinal, data)
    }

    companion object {
        private val logger = TaggedLogger(ChargeModule::class)
        private const val RETRY_TIMES = 3
        private const val ORDER_PATH = "/sdk/api/order/create"
        private const val VERIFY_PATH = "/sdk/api/order/verify"
        private const val SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions"
    }
}
