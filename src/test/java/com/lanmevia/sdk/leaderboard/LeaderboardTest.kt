/*
 * Plays the leaderboard through the Unity plugin against GameHost's backend. Each test signs in as
 * a guest and keeps that uid. Other players are made by posting straight to the backend's HTTP
 * endpoints under their own device ids, so they share one board with this player. query() reads
 * the rows lbGlobalQuery returns for a direction. The checks depend only on the score bounds the
 * comments state.
 */
package com.lanmevia.sdk.leaderboard

import com.lanmevia.sdk.GameHost
import com.lanmevia.sdk.Lanmevia_UnityPlugin
import com.lanmevia.sdk.Recorder
import com.lanmevia.sdk.business.SdkRuntime
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The leaderboard as the game uses it through the Unity plugin, signed in as a backend guest. */
@RunWith(RobolectricTestRunner::class)
class LeaderboardTest {
    private val backend get() = GameHost.backend
    /**
     * Set by signIn before every test, from the login answer.
     */
    private lateinit var uid: String

    @Before
    fun signIn() {
        GameHost.start(mapOf("lanmevia_res_login_mode" to "2"))
        val init = Recorder()
        Lanmevia_UnityPlugin.init("""{"appv":"1.0.0"}""", init)
        assertTrue(init.last().startsWith("1, Success, "))
        val login = Recorder()
        Lanmevia_UnityPlugin.customLogin("guest", login, null)
        // The uid comes from the JSON data in the login result.
        uid = JSONObject(login.last().removePrefix("1, Success, ")).getString("uid")
    }

    /** The rows lbGlobalQuery answers for [direction]. */
    private fun query(direction: Int): List<JSONObject> {
        val cb = Recorder()
        Lanmevia_UnityPlugin.lbGlobalQuery(direction, cb)
        // The data after the success prefix is a JSON array of rows.
        val rows = JSONArray(cb.last().removePrefix("1, Success, "))
        return List(rows.length()) { rows.getJSONObject(it) }
    }

    @Test
    fun scoreAndProfileComeBackInTheBoard() {
        // Ask for the global board, 10 rows at a time.
        Lanmevia_UnityPlugin.lbQueryInit("""{"type":"global","size":10}""")
        val update = Recorder()
        Lanmevia_UnityPlugin.lbUserUpdate("""{"name":"Alice","avatar":"a.png"}""", update)
        // A valid update succeeds with empty data.
        assertEquals("1, Success, ", update.last())
        Lanmevia_UnityPlugin.lbScore(100) // the best this player scores in any test
        // Lets the score reach the backend before the board is read.
        GameHost.settle()

        // single fails unless exactly one row belongs to this player.
        val mine = query(0).single { it.getString("uid") == uid }
        assertEquals("Alice,a.png,100", "${mine["name"]},${mine["avatar"]},${mine["score"]}")
    }

    @Test
    fun badOptionsChangeNothingAndUpdatesSayWhy() {
        Lanmevia_UnityPlugin.lbQueryInit("""{"type":"global","size":1}""")
        // The size-0 option, the unknown type, the empty text and the null all change nothing. The
        // size stays 1.
        Lanmevia_UnityPlugin.lbQueryInit("""{"type":"global","size":0}""")
        Lanmevia_UnityPlugin.lbQueryInit("""{"type":"world","size":5}""")
        Lanmevia_UnityPlugin.lbQueryInit("")
        Lanmevia_UnityPlugin.lbQueryInit(null)
        query(0)
        // Matches size=1 only as a whole parameter, so size=10 would not pass.
        assertTrue(Regex("(^|&)size=1(&|$)").containsMatchIn(backend.received("/sdk/api/lb/query").last()))

        // The number of user updates sent so far, to show that the bad calls below send none.
        val users = backend.received("/sdk/api/lb/user").size
        val noName = Recorder()
        Lanmevia_UnityPlugin.lbUserUpdate("""{"avatar":"b.png"}""", noName)
        // Options with no name are refused, and the message quotes the options.
        assertEquals("""0, lbUserUpdate option invalid - {"avatar":"b.png"}, """, noName.last())
        val none = Recorder()
        Lanmevia_UnityPlugin.lbUserUpdate(null, none)
        assertEquals("0, lbUserUpdate options empty, ", none.last())
        // Neither refused call reached the backend.
        assertEquals(users, backend.received("/sdk/api/lb/user").size)
    }

    /** Another player, signed in on device [did], scores [score] on the backend. */
    private fun otherPlayerScores(did: String, score: Int) {
        // A guest login under this device id. The answer's content holds the user id "u" and token
        // "tk".
        val user = post("/sdk/user/login", mapOf("type" to "guest", "did" to did)).getJSONObject("content")
        val auth = mapOf("appid" to SdkRuntime.manager.appId, "uid" to user.getString("u"), "token" to user.getString("tk"))
        post("/sdk/api/lb/score", auth + ("score" to "$score"))
    }

    private fun post(path: String, form: Map<String, String>): JSONObject {
        val connection = URL("http://127.0.0.1:${backend.port()}$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { out ->
            out.write(form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.toByteArray())
        }
        // HttpURLConnection throws from inputStream on an error status, so a refused post fails
        // the test here.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    @Test
    fun highScoresRankFirstUnlessUpAndTiesShareARank() {
        // This player's own scores stay within 0..100 in every test.
        otherPlayerScores("rank-a", 1000)
        otherPlayerScores("rank-b", 1000)
        otherPlayerScores("rank-c", -10)
        Lanmevia_UnityPlugin.lbScore(50)
        GameHost.settle()
        Lanmevia_UnityPlugin.lbQueryInit("""{"type":"global","size":3}""")

        val down = query(0)
        assertEquals(listOf(1000, 1000), down.take(2).map { it.getInt("score") })
        // Tied scores share rank 1, and the next row gets rank 3, not 2.
        assertEquals(listOf(1, 1, 3), down.map { it.getInt("rank") })
        assertEquals(uid, down[2].getString("uid"))
        // Direction 2 returns the same rows as direction 0.
        assertEquals(down.map { it.toString() }, query(2).map { it.toString() })

        // Direction 1 starts from the lowest score: -10 ranks 1 and this player ranks 2.
        val up = query(1)
        assertEquals(-10, up[0].getInt("score"))
        assertEquals(listOf(1, 2), up.take(2).map { it.getInt("rank") })
        assertEquals(uid, up[1].getString("uid"))
    }
}
