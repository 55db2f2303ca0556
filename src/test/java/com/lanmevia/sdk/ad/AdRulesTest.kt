/*
 * Checks the rules under the ad jobs with MAX turned off and AdMob turned on by config. These
 * cover gating by ad type, the MAX loader's shared request and retry backoff, the 180-second show
 * timeout, app-open start and stop answers, and the consent codes. The helper idle advances the
 * main Looper's clock by whole seconds and then settles, so delayed retries and timeouts come due.
 * Ad events are decoded from /flowsdk/ad and filtered by adtype and event name.
 */
package com.lanmevia.sdk.ad

import android.os.Looper
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.google.android.gms.ads.AdView
import com.google.android.ump.ConsentInformation.ConsentStatus
import com.google.android.ump.UserMessagingPlatform
import com.lanmevia.sdk.GameHost
import com.lanmevia.sdk.Lanmevia_UnityPlugin
import com.lanmevia.sdk.Recorder
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.business.ad.AdBase
import com.lanmevia.sdk.business.ad.AdIdentifier
import com.lanmevia.sdk.business.ad.AdShowTask
import com.lanmevia.sdk.business.ad.ConsentManager
import com.lanmevia.sdk.business.ad1.max.MaxAdLoader
import com.lanmevia.sdk.business.codeOnly
import com.lanmevia.sdk.common.logger.TaggedLogger
import com.lanmevia.sdk.common.util.DebugUtil
import com.unity3d.player.UnityPlayer
import java.net.URLDecoder
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The rules under the ad jobs. The init config here turns AppLovin MAX off and AdMob on; the
 * manifest carries an AdMob app id, so init asks for consent.
 */
@RunWith(RobolectricTestRunner::class)
class AdRulesTest {
    @Before
    fun startGame() {
        // Both keys are set before start so init reads them.
        GameHost.backend.setConfig("ad_max_disable", "1")
        GameHost.backend.setConfig("ad_admob_enable", "1")
        MaxAd.failLoad = false
        AdView.ecpm = 1.5
        GameHost.start(mapOf("com.google.android.gms.ads.APPLICATION_ID" to "ca-app-pub-1~2"))
        Lanmevia_UnityPlugin.init("""{"appv":"1.0.0"}""", Recorder())
        GameHost.settle()
    }

    @Test
    fun adTypesFollowTheirInitConfigKeys() {
        val preload = Recorder()
        Lanmevia_UnityPlugin.rewardAdPreLoad(preload)
        // With MAX off, the rewarded ad cannot load, so both the preload and the show answer 0.
        assertEquals("0, AdFail, ", preload.last())
        Lanmevia_UnityPlugin.nativeAdShow(1, "", "shop", "gems")
        GameHost.settle()
        assertEquals("LanmeviaSDK.OnAdCallback: 0,1,gems", UnityPlayer.messages.last())

        Lanmevia_UnityPlugin.bannerAdInit()
        GameHost.settle()
        Lanmevia_UnityPlugin.bannerAdShow("home", 1)
        GameHost.settle()
        // The banner comes from AdMob, which its own key turns on.
        assertTrue((GameHost.find("ad_banner_slot") as ViewGroup).getChildAt(0) is AdView)
        Lanmevia_UnityPlugin.bannerAdHide()
        GameHost.settle()
    }

    @Test
    fun loaderSharesOneRequestRetriesWithBackoffAndReportsEvery20thFailure() {
        MaxAd.failLoad = true
        val loader = MaxAdLoader(MaxAd.Format.INTERSTITIAL)
        val answers = mutableListOf<Int>()
        // Two loads made while nothing is loaded share one request. Both get 0 when it fails, and
        // only one failure is reported, as attempt 0.
        repeat(2) { loader.loadPad(DebugUtil.now(), AdIdentifier("9")) { _, ok -> answers += ok } }
        GameHost.settle()
        assertEquals(listOf(0, 0), answers)
        assertEquals(listOf("0"), loadFailures())

        // Retries after 1, 2, 4 ... 32 s, then every 60 s: attempt 20 fails at 903 s.
        idle(900)
        assertEquals(listOf("0"), loadFailures())
        idle(10)
        assertEquals(listOf("0", "20"), loadFailures())
        // The next retry, due by 970 s, succeeds, so the later loadPad answers 1 at once from the
        // loaded ad.
        MaxAd.failLoad = false
        idle(60)
        loader.loadPad(DebugUtil.now(), AdIdentifier("9")) { _, ok -> answers += ok }
        assertEquals(listOf(0, 0, 1), answers)
    }

    @Test
    fun showFailsAfter180SecondsUnlessDisplayed() {
        // The pending answers, keyed by ad id, that each AdShowTask's timeout checks.
        val showing = mutableMapOf<String, AdBase.Pending>()
        val answers = mutableListOf<String>()
        fun show(): AdIdentifier {
            val ad = AdIdentifier("3")
            showing[ad.adId] = AdBase.Pending({ code, msg, _ -> answers += "${ad.adId}:$code,$msg" }, false)
            // Only the timeout starts, not a show, so any answer can come only from the timer.
            AdShowTask(TaggedLogger("test"), showing, MaxAdLoader(MaxAd.Format.INTERSTITIAL), ad, "p").startTimeout()
            return ad
        }
        val hung = show()
        // The second ad counts as displayed, so its timeout passes without an answer.
        showing[show().adId]!!.shown = true
        idle(179)
        assertEquals(emptyList<String>(), answers)
        // That makes 181 s in all, past the 180 s limit. Only the hung ad is answered, with 0 and
        // the Timeout code, and one error event records the limit.
        idle(2)
        assertEquals(listOf("${hung.adId}:0,${LoginError.Timeout.codeOnly()}"), answers)
        assertEquals("show timeout,180", adEvents("3", "error").single().getJSONObject("data").getString("msg"))
    }

    @Test
    fun appOpenStopAnswersOnlyAStartStillWaiting() {
        val load = Recorder()
        Lanmevia_UnityPlugin.appOpenAdLoad(load)
        assertEquals("1, Success, ", load.last())
        // The first start takes the loaded ad at once; the second waits for the next load.
        val shown = Recorder()
        val stopped = Recorder()
        Lanmevia_UnityPlugin.appOpenAdStart("start", shown)
        Lanmevia_UnityPlugin.appOpenAdStart("start", stopped)
        // The stop answers only the waiting second start; the first, already showing, keeps its
        // single success.
        Lanmevia_UnityPlugin.appOpenAdStop()
        GameHost.settle()
        // A second stop after settle finds nothing waiting and adds neither an answer nor a second
        // open_stop event.
        Lanmevia_UnityPlugin.appOpenAdStop()
        GameHost.tap("max_ad_close")
        assertEquals(listOf("1, success, "), shown.calls)
        assertEquals(listOf("0, app open ad stopped, "), stopped.calls)
        assertEquals(1, adEvents("1", "open_stop").size)

        // The ad the stopped start loaded waits for the next start.
        MaxAd.failLoad = true
        val next = Recorder()
        Lanmevia_UnityPlugin.appOpenAdStart("start", next)
        // failLoad is now on, so this success shows the ad that was loaded for the stopped start.
        assertEquals("1, success, ", next.last())
        GameHost.tap("max_ad_close")
        // A start whose load fails is answered once: a stop after it has nothing to stop.
        val failed = Recorder()
        // Nothing is loaded and the load fails, so this start answers AdFail once.
        Lanmevia_UnityPlugin.appOpenAdStart("start", failed)
        GameHost.settle()
        Lanmevia_UnityPlugin.appOpenAdStop()
        GameHost.settle()
        assertEquals(listOf("0, ${LoginError.AdFail.codeOnly()}, "), failed.calls)
    }

    @Test
    fun consentIsAskedAtInitAndEachOutcomeHasItsCode() {
        // Consent was asked during init and reported as js_consent events; the last row's tab_a
        // holds the outcome code.
        val asked = GameHost.backend.received("/flowapp/event").map(::decode).filter { it.getString("event") == "js_consent" }
        // The queue may send a row twice when its start-up resend meets the first send.
        assertEquals(301, asked.last().getJSONObject("data").getInt("tab_a"))

        val info = UserMessagingPlatform.getConsentInformation(GameHost.game)
        val codes = mutableListOf<Int>()
        fun request(status: Int, error: String? = null) {
            // The status and update error are set on the consent info object before each request.
            info.consentStatus = status
            info.setUpdateError(error)
            ConsentManager.requestConsent { codes += it }
        }
        request(ConsentStatus.OBTAINED)
        request(ConsentStatus.NOT_REQUIRED)
        request(ConsentStatus.REQUIRED, "offline")
        request(ConsentStatus.REQUIRED)
        // Obtained gives 201, not required gives 101, required with an update error gives 100, and
        // required alone gives 301, the same code init reported.
        assertEquals(listOf(201, 101, 100, 301), codes)
        // Clears the injected update error.
        info.setUpdateError(null)
    }

    private fun idle(seconds: Long) {
        // Advances the main Looper's clock so delayed retries and timeouts come due, then settles
        // the work they queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        GameHost.settle()
    }

    private fun decode(query: String) = JSONObject(URLDecoder.decode(query.substringAfter("x="), "UTF-8"))

    /**
     * The ad events with this adtype and event name, in the order received.
     */
    private fun adEvents(type: String, event: String): List<JSONObject> {
        GameHost.settle(40) // the events go out on a background queue
        return GameHost.backend.received("/flowsdk/ad").map(::decode)
            .filter { it.optString("event") == event && it.getJSONObject("data").optString("adtype") == type }
    }

    /**
     * The attempt numbers of the error events with adtype 9, the value given to AdIdentifier in
     * the loader test.
     */
    private fun loadFailures() = adEvents("9", "error").map { it.getJSONObject("data").getString("attempt") }
}
