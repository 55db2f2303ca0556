/*
 * Drives the ad jobs through the plugin. The static switches on MaxAd (failLoad, failShow, ecpm)
 * decide how loads and shows turn out. Load answers go to a Recorder. Show results reach Unity as
 * OnAdCallback messages of the form "ok,type,tag". Every ad event the SDK reports is sent to
 * /flowsdk/ad, where adEvents decodes them and filters them by ad type.
 */
package com.lanmevia.sdk.ad

import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.lanmevia.sdk.GameHost
import com.lanmevia.sdk.Lanmevia_UnityPlugin
import com.lanmevia.sdk.Recorder
import com.unity3d.player.UnityPlayer
import java.net.URLDecoder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ad jobs as the game calls them through the Unity plugin, with the ad network stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdJobsTest {
    @Before
    fun startGame() {
        // MaxAd's switches are static and outlive a test, so each one is reset before start.
        MaxAd.failLoad = false
        MaxAd.failShow = false
        MaxAd.ecpm = 2.5
        GameHost.start()
        Lanmevia_UnityPlugin.init("""{"appv":"1.0.0"}""", Recorder())
        GameHost.settle()
    }

    @Test
    fun rewardedAdRewardsOnlyAfterItsVideoPlayed() {
        val preload = Recorder()
        Lanmevia_UnityPlugin.rewardAdPreLoad(preload)
        assertEquals("1, Success, ", preload.last())

        // Type 1 is the rewarded ad; the last argument comes back as the callback's tag.
        Lanmevia_UnityPlugin.nativeAdShow(1, "", "shop", "gems")
        GameHost.settle()
        // Tapping the body is a click, reported as the one click event below.
        GameHost.tap("max_ad_body")
        // Waits out the full video length so the play counts as finished.
        GameHost.wait(MaxAd.VIDEO_MS / 1000.0)
        GameHost.tap("max_ad_close")
        // 1 means rewarded, followed by the ad type and the tag.
        assertEquals("LanmeviaSDK.OnAdCallback: 1,1,gems", lastMessage())

        // Closed before its video ended: no reward.
        Lanmevia_UnityPlugin.nativeAdShow(1, "", "shop", "coins")
        GameHost.settle()
        GameHost.tap("max_ad_close")
        assertEquals("LanmeviaSDK.OnAdCallback: 0,1,coins", lastMessage())

        // Rewarded ad events carry adtype 6, even though nativeAdShow took type 1.
        val reported = adEvents("6")
        val revenue = reported.first { it.getString("event") == "revenue" }.getJSONObject("data")
        // The eCPM of 2.5 is reported with four decimals, as "2.5000".
        assertEquals("shop,demo-rewarded,2.5000", "${revenue["pname"]},${revenue["runion"]},${revenue["recpm"]}")
        assertEquals(2, reported.count { it.getString("event") == "view" })
        assertEquals(1, reported.count { it.getString("event") == "click" })
        // The play rows carry got 1 for the finished video and 0 for the one closed early, in show
        // order.
        val plays = reported.filter { it.getString("event") == "play" }.map { it.getJSONObject("data").getString("got") }
        assertEquals(listOf("1", "0"), plays)
    }

    @Test
    fun interstitialClosesWithSuccessAndAFailedShowSendsFailure() {
        val preload = Recorder()
        Lanmevia_UnityPlugin.fullVideoAdPreload(preload)
        assertEquals("1, Success, ", preload.last())
        // Type 2 is the interstitial; closing it alone answers success.
        Lanmevia_UnityPlugin.nativeAdShow(2, "", "level", "end")
        GameHost.settle()
        GameHost.tap("max_ad_close")
        assertEquals("LanmeviaSDK.OnAdCallback: 1,2,end", lastMessage())

        // A failed show answers 0 at once, with no close tap.
        MaxAd.failShow = true
        Lanmevia_UnityPlugin.nativeAdShow(2, "", "level", "again")
        GameHost.settle()
        assertEquals("LanmeviaSDK.OnAdCallback: 0,2,again", lastMessage())
        // Interstitial events carry adtype 3; the error message joins the stage and the reason
        // with a comma.
        val error = adEvents("3").last { it.getString("event") == "error" }.getJSONObject("data")
        assertEquals("show fail,cannot show", error.getString("msg"))
    }

    @Test
    fun appOpenAdAnswersItsStartAndShows() {
        val load = Recorder()
        Lanmevia_UnityPlugin.appOpenAdLoad(load)
        assertEquals("1, Success, ", load.last())
        val start = Recorder()
        Lanmevia_UnityPlugin.appOpenAdStart("start", start)
        // This start answer uses a lower-case "success", unlike the other ad answers.
        assertEquals("1, success, ", start.last())
        GameHost.tap("max_ad_close")
        // App-open events carry adtype 1 and the place given to appOpenAdStart.
        val play = adEvents("1").last { it.getString("event") == "play" }.getJSONObject("data")
        assertEquals("start,demo-app-open", "${play["pname"]},${play["runion"]}")
    }

    @Test
    fun bannerShowsWithOrWithoutItsCloseButtonAndHides() {
        Lanmevia_UnityPlugin.bannerAdInit()
        GameHost.settle()
        // A close flag of 1 adds a close view beside the ad; tapping it removes the whole slot.
        Lanmevia_UnityPlugin.bannerAdShow("home", 1)
        GameHost.settle()
        assertEquals(1, (GameHost.find("ad_banner_slot") as ViewGroup).childCount)
        GameHost.tap("ad_banner_close")
        // find throws when no view has the id, so isFailure means the view is gone.
        assertTrue(runCatching { GameHost.find("ad_banner_slot") }.isFailure)

        // With 0 the slot shows, but without a close button.
        Lanmevia_UnityPlugin.bannerAdShow("home", 0)
        GameHost.settle()
        GameHost.find("ad_banner_slot")
        assertTrue(runCatching { GameHost.find("ad_banner_close") }.isFailure)
        Lanmevia_UnityPlugin.bannerAdHide()
        GameHost.settle()
        assertTrue(runCatching { GameHost.find("ad_banner_slot") }.isFailure)
    }

    /**
     * The newest message the SDK sent to Unity.
     */
    private fun lastMessage(): String = UnityPlayer.messages.last()

    /** The ad events of ad type [type] that reached the backend, in order. */
    private fun adEvents(type: String): List<JSONObject> {
        GameHost.settle(40) // the events go out on a background queue
        return GameHost.backend.received("/flowsdk/ad").map { JSONObject(URLDecoder.decode(it.substringAfter("x="), "UTF-8")) }
            .filter { it.optJSONObject("data")?.optString("adtype") == type }
    }
}
