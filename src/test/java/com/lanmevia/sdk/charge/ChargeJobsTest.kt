/*
 * Drives the charge jobs the way the game calls them through the Unity plugin, against GameHost
 * and its local backend. Each test starts from a guest who is logged in, with the host's output
 * cleared, so the output a test reads comes only from its own calls. Plugin results reach a
 * Recorder as "status, message, data" strings. Catalog answers and the failing charge paths are
 * checked from the plugin side. Purchases are handed straight to a ChargeModule registered on the
 * EventBus, and the Play calls that finish them are seen only through the errors they log.
 */
package com.lanmevia.sdk.charge

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.lanmevia.sdk.GameHost
import com.lanmevia.sdk.Lanmevia_UnityPlugin
import com.lanmevia.sdk.Recorder
import com.lanmevia.sdk.business.charge.ChargeModule
import com.lanmevia.sdk.common.event.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The charge jobs as the game calls them through the Unity plugin. Play's billing service is not
 * on this machine, so Play answers BILLING_UNAVAILABLE; a purchase is handed in as Play's listener
 * call would bring it.
 */
@RunWith(RobolectricTestRunner::class)
class ChargeJobsTest {
    /**
     * A getter, so every use reads GameHost.backend as it is at that moment rather than a value
     * fixed when the test object was built.
     */
    private val backend get() = GameHost.backend

    @Before
    fun startAndLogIn() {
        // Added before the host starts, so the catalog the SDK fetches includes it. The last
        // argument "vip" is the id the game asks by: the first test asks for "vip" and gets
        // vip_month back. coins_100 is never added here, yet the tests expect the backend to serve
        // it.
        backend.addProduct("vip_month", 3, "$4.99", "VIP", "", "4.99", "USD", "vip")
        // The host, then init, then customLogin: each step needs the one before it.
        GameHost.start(mapOf("lanmevia_res_login_mode" to "2"))
        Lanmevia_UnityPlugin.init("""{"appv":"1.0.0"}""", Recorder())
        val login = Recorder()
        Lanmevia_UnityPlugin.customLogin("guest", login, null)
        // The charge tests need a logged-in user, so a failed login stops the test here and not in
        // a later charge assertion.
        assertTrue(login.last().startsWith("1, Success, "))
        // Throws away what init and login wrote, so each later newOutput call returns only what
        // the test's own steps produced, such as "toast: Fail".
        GameHost.newOutput()
    }

    @Test
    fun productsAreTheBackendsInTheAskedOrderWithoutUnknownIds() {
        val coins = """{"id":"coins_100","name":"100 Coins","money":"$0.99","num":"0.99","currency":"USD"}"""
        val products = Recorder()
        // "nope" is unknown and is dropped, "vip" is a game id that answers as vip_month, and the
        // answer keeps the asked order: vip first, then coins.
        Lanmevia_UnityPlugin.chargeProducts("""["vip","nope","coins_100"]""", products)
        val vip = """{"id":"vip_month","name":"VIP","money":"$4.99","num":"4.99","currency":"USD"}"""
        assertEquals("1, Success, [$vip,$coins]", products.last())
        // Asked again with its version, the backend answers "unchanged": the kept catalog answers.
        val again = Recorder()
        // "coins100" is the game id that the kept catalog maps to coins_100. The answer still
        // carries the store id.
        Lanmevia_UnityPlugin.chargeProducts("""["coins100"]""", again)
        assertEquals("1, Success, [$coins]", again.last())
        // The second request sends the catalog version kept from the first answer, so the backend
        // can answer that nothing changed.
        assertTrue(backend.received("/sdk/api/product").last().matches(Regex(".*version=\\d+.*")))
    }

    @Test
    fun chargeAndRecoveryEndInTheFailureToastWhileBillingIsUnavailable() {
        // Input that is not JSON ends silently, with no toast at all.
        Lanmevia_UnityPlugin.charge("not json")
        // Runs the work the charge call posted before the host's output is read.
        GameHost.settle()
        assertEquals(emptyList<String>(), GameHost.newOutput())

        Lanmevia_UnityPlugin.charge("""{"productId":"coins_100"}""")
        GameHost.settle()
        // A valid product still fails here, because billing is unavailable, and it fails before
        // any order is created on the backend.
        assertEquals(listOf("toast: Fail"), GameHost.newOutput())
        assertEquals(emptyList<String>(), backend.received("/sdk/api/order/create"))

        // Recovery goes through the same unavailable billing and ends in the same toast.
        Lanmevia_UnityPlugin.chargeRecovery()
        GameHost.settle()
        assertEquals(listOf("toast: Fail"), GameHost.newOutput())
    }

    @Test
    fun purchasePlayReportsIsVerifiedGivenToTheGameAndFinishedByItsType() {
        // Loads both products first, so each purchase can be matched to its type when it is
        // finished. The product list itself is not checked.
        Lanmevia_UnityPlugin.chargeProducts("""["coins_100","vip_month"]""", Recorder())
        val charges = Recorder()
        // This recorder gets one success call for each purchase once that purchase is verified.
        Lanmevia_UnityPlugin.chargeSetCallback(charges)
        GameHost.settle()
        // Stands in for Play's listener. coins_100 carries Play order id GPA.1. vip_month has a
        // null order id, which org.json's put removes, so its JSON has no orderId.
        module.onPurchasesUpdated(OK, listOf(purchase("GPA.1", "coins_100", "token-coins"), purchase(null, "vip_month", "token-vip")))
        GameHost.settle()

        assertEquals(2, charges.calls.size)
        val bought = charges.calls.map { JSONObject(it.removePrefix("1, Success, ")) }.associateBy { it.getString("productId") }
        assertEquals("GPA.1", bought.getValue("coins_100").getString("orderId"))
        // With no Play order id, the order id is "GR_" followed by a digest of the purchase token,
        // as ChargeRulesTest shows.
        assertTrue(bought.getValue("vip_month").getString("orderId").startsWith("GR_"))
        val verified = backend.received("/sdk/api/order/verify")
        // Verification sends the purchase token it is checking.
        assertTrue(verified.any { it.contains("purchase_token=token-coins") })

        // Its order is the backend's; chargeFinish consumes the coins and acknowledges the
        // subscription (Play, not connected here, answers each with an error that is reported).
        val coinsOrder = bought.getValue("coins_100").getString("orderSn")
        // The backend's order number: "JP" and six digits.
        assertTrue(coinsOrder.matches(Regex("JP\\d{6}")))
        Lanmevia_UnityPlugin.chargeFinish(coinsOrder)
        Lanmevia_UnityPlugin.chargeFinish(bought.getValue("vip_month").getString("orderSn"))
        GameHost.settle()
        val finished = ShadowLog.getLogs().map { it.msg }.filter { it.contains("Charge_transaction_finish_error") }
        // The logged errors come in call order. The first, for the consumed coins, has no
        // ",orderSn:" part. The second, for the acknowledged subscription, has one.
        assertEquals(listOf(false, true), finished.map { it.contains(",orderSn:") })
    }

    @Test
    fun manageSubscriptionsOpensPlaysSubscriptionPage() {
        // Given a product id, the page link gets that product and the game's package as query
        // parameters.
        Lanmevia_UnityPlugin.manageSubscriptions("vip_month")
        GameHost.settle()
        val page = "https://play.google.com/store/account/subscriptions"
        // GameHost.outside keeps the intents the SDK sent out of the app. The last one is the page
        // just opened.
        assertEquals("$page?sku=vip_month&package=${GameHost.game.packageName}", GameHost.outside.last().dataString)
        // Given null, the bare subscription page opens, with no query.
        Lanmevia_UnityPlugin.manageSubscriptions(null)
        GameHost.settle()
        assertEquals(page, GameHost.outside.last().dataString)
    }

    /**
     * Builds a Purchase from the JSON Play would send for a bought item that is not yet
     * acknowledged, at a fixed purchase time.
     */
    private fun purchase(orderId: String?, productId: String, token: String): Purchase {
        val json = JSONObject().put("orderId", orderId).put("packageName", GameHost.game.packageName)
            .put("productId", productId).put("purchaseTime", 1_700_000_000_000L).put("purchaseState", 0)
            .put("purchaseToken", token).put("acknowledged", false)
        return Purchase(json.toString(), "signature")
    }

    /**
     * Kept on the companion, so the same billing result and the same registered module serve every
     * test in the class.
     */
    companion object {
        /**
         * The response that makes onPurchasesUpdated treat the purchase list as a success.
         */
        private val OK = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

        /** The charge module, as Play's listener: registered in place of the one the SDK made. */
        private val module by lazy { ChargeModule().also { EventBus.register(it) } }
    }
}
