/*
 * Drives the SDK's general calls through Lanmevia_UnityPlugin the way the game does, against
 * GameHost's backend. Answers arrive in a Recorder as "code, message, data" strings. Before each
 * test, startGame sets the backend config, starts the host, installs the active callback and
 * inits. Tests then read what the backend received, the intents sent out of the app, or the
 * activity's shadow state. A test that injects backend faults with failNext resets them itself, so
 * later tests see a working backend.
 */
package com.lanmevia.sdk

import java.net.URLDecoder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start and the general calls, as the game makes them through the Unity plugin. */
@RunWith(RobolectricTestRunner::class)
class GeneralJobsTest {
    /**
     * The getter re-reads GameHost.backend on each access, so every use reaches the current host's
     * backend.
     */
    private val backend get() = GameHost.backend

    /**
     * This lives in the companion, not the instance, because JUnit builds a new instance for each
     * test while the SDK fires its events only once per JVM.
     */
    companion object {
        /** The game's event callback since the JVM's start, the one start that inits the SDK. */
        val events = Recorder()
    }

    @Before
    fun startGame() {
        // This is set before start, so init answers with it as loginType and the SDK fires the
        // login_types event that activeCallbackGetsTheSdkEvents looks for.
        backend.setConfig("login_types", "guest,gg")
        GameHost.start()
        Lanmevia_UnityPlugin.activeSetCallback(events)
        val init = Recorder()
        // init is repeated before every test and must answer success each time, not only on the
        // first start.
        Lanmevia_UnityPlugin.init("""{"appv":"2.1.0"}""", init)
        assertTrue(init.last().startsWith("1, Success, "))
    }

    @Test
    fun initAnswersWithTheSdkAndDeviceAsJson() {
        val init = Recorder()
        Lanmevia_UnityPlugin.init("""{"appv":"2.1.0"}""", init)
        val data = JSONObject(init.last().removePrefix("1, Success, "))
        assertEquals("2.1.0", data.getString("appv"))
        assertEquals("device-1", data.getString("did"))
        assertEquals("1.0.0", data.getString("sdk"))
        assertEquals("guest,gg", data.getString("loginType"))
        assertTrue(data.getBoolean("done"))
    }

    @Test
    fun settingsAndLocalStringsAnswerAtOnce() {
        assertEquals("android", Lanmevia_UnityPlugin.getPlatform())
        assertEquals("http://lanmevia.test/privacy", Lanmevia_UnityPlugin.getPrivacyURL())
        assertEquals("http://lanmevia.test/terms", Lanmevia_UnityPlugin.getUserURL())
        assertEquals("", Lanmevia_UnityPlugin.localGetString("missing"))
        Lanmevia_UnityPlugin.localSetString("greeting", "hello")
        assertEquals("hello", Lanmevia_UnityPlugin.localGetString("greeting"))
    }

    @Test
    fun getTime1GivesTheServerTimeOrAFailure() {
        val time = Recorder()
        Lanmevia_UnityPlugin.getTime1(time)
        // The data part is the server time in epoch seconds, so any value over 1.7 billion is a
        // plausible current time.
        val seconds = time.last().removePrefix("1, Success, ").toLong()
        assertTrue(seconds > 1_700_000_000)

        // The next 10 requests under /proxygo/ fail, and the call answers "0, Fail, " with empty
        // data. The count is set back to 0 below so later tests reach the backend.
        backend.failNext("/proxygo/", 10)
        val failed = Recorder()
        Lanmevia_UnityPlugin.getTime1(failed)
        assertEquals("0, Fail, ", failed.last())
        backend.failNext("/proxygo/", 0)
    }

    @Test
    fun gameEventsReachTheBackendAndAFailedOneIsResent() {
        Lanmevia_UnityPlugin.pushRoleInfo("r1", "Alice", "s1")
        // Only the next /flowapp/event request fails. The backend still records the failed
        // attempt, so the count is 1 before the resend and 2 after it.
        backend.failNext("/flowapp/event", 1)
        Lanmevia_UnityPlugin.pushEvent("level_up", """{"level":3}""")
        GameHost.settle()
        // Each /flowsdk/event body carries its event as URL-encoded JSON after "x=". The last
        // "role" row's data holds the role id, name and server id in rid, rnm and sid.
        val role = backend.received("/flowsdk/event").map { JSONObject(URLDecoder.decode(it.substringAfter("x="), "UTF-8")) }
            .last { it.optString("event") == "role" }.getJSONObject("data")
        assertEquals("r1,Alice,s1", "${role["rid"]},${role["rnm"]},${role["sid"]}")

        fun levelUps() = backend.received("/flowapp/event").count { URLDecoder.decode(it, "UTF-8").contains("level_up") }
        assertEquals(1, levelUps())
        Thread.sleep(6000) // the queue resends after five seconds
        GameHost.settle()
        assertEquals(2, levelUps())
    }

    @Test
    fun activeCallbackGetsTheSdkEvents() {
        // The SDK fires login_types at its single init, with the configured value quoted as JSON.
        // The companion Recorder still holds it whichever test runs first.
        assertTrue(events.calls.contains("1, login_types, \"guest,gg\""))
    }

    @Test
    fun requestReviewOpensTheStoreAndBackSendsTheGameToTheBack() {
        Lanmevia_UnityPlugin.requestReview()
        GameHost.settle()
        val review = GameHost.outside.last()
        assertTrue(review.dataString!!.startsWith("market://details?id="))

        Lanmevia_UnityPlugin.onBackPressed()
        GameHost.settle()
        // Back does not finish the activity; it moves the game's task to the back.
        assertTrue(shadowOf(GameHost.game).isTaskMovedToBack)
    }
}
