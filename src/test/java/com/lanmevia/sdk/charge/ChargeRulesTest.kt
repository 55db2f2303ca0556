/*
 * Checks, below the plugin, the rules the charge jobs rest on. TransactionInfo splits a
 * "^"-separated profile id and reads the backend's order answer. GooglePurchaseTransaction builds
 * the verify parameters with its fallbacks. SignedProductTransaction decides when a purchase is
 * skipped. ProductCatalog keeps products and prices in KeyValueStore. Catalogs are often made
 * fresh with ProductCatalog(), to show that what they answer comes from storage and not from the
 * instance. Purchases come from transaction(), which wraps purchase JSON in a BillingClient that
 * is never connected.
 */
package com.lanmevia.sdk.charge

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.lanmevia.sdk.GameHost
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.business.charge.GooglePurchaseTransaction
import com.lanmevia.sdk.business.charge.HandlerProductInfos.DataItem
import com.lanmevia.sdk.business.charge.ProductCatalog
import com.lanmevia.sdk.business.charge.SignedProductTransaction
import com.lanmevia.sdk.business.charge.TransactionInfo
import com.lanmevia.sdk.common.storage.KeyValueStore
import com.lanmevia.sdk.common.util.DebugUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the charge jobs rest on: what a purchase carries, what is sent for it, what is kept. */
@RunWith(RobolectricTestRunner::class)
class ChargeRulesTest {
    @Before
    fun start() {
        // Starts the host, so SdkRuntime and KeyValueStore exist for the classes under test.
        GameHost.start()
    }

    @Test
    fun transactionInfoSplitsTheProfileIdAndReadsTheOrderAnswer() {
        // Only the first four parts count, in order: order number, amount, currency, region.
        // "^extra" is dropped.
        assertEquals(TransactionInfo("JP1", "9.99", "USD", "JP"), TransactionInfo.split("JP1^9.99^USD^JP^extra"))
        // An empty part stays "", and a missing fourth part becomes null.
        assertEquals(TransactionInfo("A", "", "USD", null), TransactionInfo.split("A^^USD"))
        assertEquals(TransactionInfo(null, null, null, null), TransactionInfo.split(null))
        val answer = """{"ret":1,"order_sn":"US12","num":"9.99","currency":"USD","region":"US"}"""
        // parse reads order_sn, num, currency and region from the answer. "ret" is not part of the
        // result.
        assertEquals(TransactionInfo("US12", "9.99", "USD", "US"), TransactionInfo.parse(answer))
        // Text that cannot be read gives all nulls rather than an exception.
        assertEquals(TransactionInfo(null, null, null, null), TransactionInfo.parse("not json"))
    }

    @Test
    fun purchaseSendsItsProfileAmountElseTheStoredPriceAndFallsBackForOrderAndCurrency() {
        val catalog = ProductCatalog()
        val withProfile = transaction("GPA.7", "JP000007^1.99^JPY^JP")
        // With a profile id, the money, currency and order_sn parameters come from its parts.
        val params = withProfile.buildParams(catalog)
        assertEquals(listOf("1.99", "JPY", "JP000007"), listOf(params["money"], params["currency"], params["order_sn"]))
        // getOrderId keeps Play's id. For order number "JP000007", getCurrency answers "JP".
        assertEquals("GPA.7" to "JP", withProfile.getOrderId() to withProfile.getCurrency())

        // An old purchase (",1...") carries nothing: the price Play last gave, else nothing.
        val old = transaction(null, ",1^2.99^EUR^DE")
        assertNull(old.getOrderSn())
        // With no stored price for coins_100, money is sent as "".
        assertEquals("", old.buildParams(catalog)["money"])
        catalog.savePrice("coins_100", "0.99", "USD")
        // The price was saved through another catalog, yet a fresh catalog finds it, because it is
        // read from storage.
        assertEquals("0.99" to "USD", old.buildParams(ProductCatalog()).let { it["money"] to it["currency"] })
        assertEquals("GR_" + DebugUtil.digest("token-coins_100"), old.getOrderId())
        // The currency falls back from the order prefix to the region, then to the uid or app name.
        assertEquals("KR", transaction(null, "AB^^^KR").getCurrency())
        // With no order number and no region, this purchase's currency ends at the app name.
        assertEquals(SdkRuntime.manager.appName, old.getCurrency())
    }

    @Test
    fun signedPurchaseIsSkippedOnceFinishedWithTheSkipStatusOrWithoutUser() {
        // A purchase made with no user, order or status set on it.
        val purchase = SignedProductTransaction("coins_100", "signed-token", "sig", 1_700_000_000_000L)
        // An empty user id is always filtered.
        assertTrue(purchase.isTokenFiltered(""))
        assertFalse(purchase.isTokenFiltered("u1"))
        // A status of plain "1" does not make finishPurchase mark the token.
        purchase.pairFlow.value = "JP000001" to "1"
        purchase.finishPurchase()
        assertFalse(purchase.isTokenFiltered("u1"))
        // A status of this form does make finishPurchase mark it. From then on it is filtered even
        // for a real user.
        purchase.pairFlow.value = "JP000001" to "JP000001^9999^2"
        purchase.finishPurchase()
        assertTrue(purchase.isTokenFiltered("u1"))
    }

    @Test
    fun catalogIsKeptInStorageAndMergedWithEachNewList() {
        // coins_100 has the game id "coins100". vip_month has no name and no game ids.
        val coins = DataItem(ProductCatalog.PRODUCT_TYPE_CONSUMABLE, "$0.99", "Coins", null, "0.99", "USD", listOf("coins100"))
        val vip = DataItem(ProductCatalog.PRODUCT_TYPE_SUBSCRIPTION, "$4.99", null, null, "4.99", "USD", null)
        // Saved with catalog version "7".
        ProductCatalog().saveProducts(mapOf("coins_100" to coins, "vip_month" to vip), "7")
        // Lets the save reach storage before the next catalog reads it.
        GameHost.settle()
        // A second list with an empty version adds "gems" next to the earlier products rather than
        // replacing them, and leaves the version at "7".
        ProductCatalog().saveProducts(mapOf("gems" to coins.copy(type = ProductCatalog.PRODUCT_TYPE_NON_CONSUMABLE, gameIds = null)), "")
        GameHost.settle()

        val stored = ProductCatalog()
        assertEquals(coins, stored.getProductInfo("coins_100"))
        // Type 0 returns every kept product, whatever its type.
        assertEquals(setOf("coins_100", "vip_month", "gems"), stored.getProductIdsByType(0).toSet())
        assertEquals(listOf("vip_month"), stored.getProductIdsByType(ProductCatalog.PRODUCT_TYPE_SUBSCRIPTION))
        // Finds the store id through the game id "coins100".
        assertEquals("coins_100", stored.findProductIdByGameProductId("coins100"))
        assertEquals("7", KeyValueStore.getInstance()!!.getString("charge_products_version"))
        // A product saved with a null name gives "" as its name.
        assertEquals("", stored.getProductInfo("vip_month")!!.toProduct("vip_month", null).name)
    }

    @Test
    fun priceIsStoredAsNumAndCurrencyAndOnlyWhole() {
        val store = KeyValueStore.getInstance()!!
        // An empty price is not stored, so the read below finds nothing.
        ProductCatalog().savePrice("p1", "", "USD")
        assertNull(ProductCatalog().getPriceAndCurrency("p1"))
        ProductCatalog().savePrice("p1", "9.99", "USD")
        assertEquals("9.99" to "USD", ProductCatalog().getPriceAndCurrency("p1"))
        store.putString("charge_price_p2", "1^JPY^x")
        // The stored text is split at the first "^" only: "1^JPY^x" gives "1" and "JPY^x".
        assertEquals("1" to "JPY^x", ProductCatalog().getPriceAndCurrency("p2"))
        store.putString("charge_price_p3", "9.99")
        // Stored text with no "^" is not taken as a price.
        assertNull(ProductCatalog().getPriceAndCurrency("p3"))
    }

    private fun transaction(orderId: String?, profileId: String?): GooglePurchaseTransaction {
        val json = JSONObject().put("orderId", orderId).put("productId", "coins_100")
            .put("purchaseToken", "token-coins_100").put("purchaseTime", 1L).put("obfuscatedProfileId", profileId)
        // The listener does nothing and the client is never connected. BillingClient's builder
        // refuses to build until pending purchases are enabled.
        val client = BillingClient.newBuilder(GameHost.game).setListener { _, _ -> }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build()
        return GooglePurchaseTransaction(client, Purchase(json.toString(), ""))
    }
}
