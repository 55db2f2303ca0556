/*
 * Runs the account calls in server mode, where accounts live on the backend. Every test starts
 * logged out, after init. The login dialogs are driven by tapping view ids, the web flows by
 * browse, and the fb app's result by answer. Tests check the Recorder answers, the linked list,
 * getUser, and the requests the backend received. The last two tests call LoginSession and
 * UserSessionManager directly to check uid parsing and encoding, and how a stored user merges with
 * a new one.
 */
package com.lanmevia.sdk.accounts

import com.lanmevia.sdk.GameHost
import com.lanmevia.sdk.Lanmevia_UnityPlugin
import com.lanmevia.sdk.Recorder
import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.business.login1.LoginInfo
import com.lanmevia.sdk.business.login1.LoginSession
import com.lanmevia.sdk.business.login1.PlatformUserSelfData
import com.lanmevia.sdk.business.login1.UserSessionManager
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The account jobs in server mode (login mode 2: accounts on the backend), as the game calls them. */
@RunWith(RobolectricTestRunner::class)
class AccountsServerTest {
    /**
     * Gives startLoggedOut the running test's method name.
     */
    @get:Rule val test = TestName()
    private val backend get() = GameHost.backend
    /**
     * Host resource overrides: login mode 2, plus the login cancel and close button entries set to
     * 1.
     */
    private val settings = mapOf(
        "lanmevia_res_login_mode" to "2", "lanmevia_res_login_cancel" to "1", "lanmevia_res_login_close_button" to "1",
    )

    /** Makes the call, lets the SDK run, does the player's part [then], and gives the answer. */
    private fun call(block: (Recorder) -> Unit, then: () -> Unit) = Recorder().also { block(it); GameHost.settle(); then() }.last()
    /**
     * The same call, with nothing for the player to do.
     */
    private fun call(block: (Recorder) -> Unit) = call(block) {}
    private fun loggedIn(answer: String) = JSONObject(answer.removePrefix("1, Success, "))

    @Before
    fun startLoggedOut() {
        // Only tests whose names start with "xingyinqing" get this resource set to "1", which
        // brings up the other login dialog with its own view ids. Renaming such a test changes the
        // dialog it meets.
        val xingyinqing = if (test.methodName.startsWith("xingyinqing")) "1" else "0"
        GameHost.start(settings + ("lanmevia_res_xingyinqing" to xingyinqing))
        assertTrue(call { Lanmevia_UnityPlugin.init("""{"appv":"1.0.0"}""", it) }.startsWith("1, Success, "))
        // Logging out here means no account stored by an earlier test logs the next one in.
        assertEquals("1, Success, ", call { Lanmevia_UnityPlugin.logout(0, it) })
    }

    @Test
    fun loginButtonDialogWantsTheAgreementThenLogsInAndLaterLoginsAreAutomatic() {
        // With no stored account, the token login fails rather than opening a dialog.
        assertEquals("0, LoginFail, ", call { Lanmevia_UnityPlugin.customLoginToken(it, null) })
        assertEquals("0, LoginCancel, ", call({ Lanmevia_UnityPlugin.login(it, null) }) { GameHost.tap("lanmevia_res_login_button_cancel") })

        val login = Recorder()
        Lanmevia_UnityPlugin.login(login, Recorder())
        GameHost.settle()
        GameHost.tap("lanmevia_res_login_text_privacy_def")
        assertEquals("http://lanmevia.test/privacy", GameHost.outside.last().dataString)
        // While the agreement box is unchecked, the guest button only shows a toast and leaves the
        // login unanswered.
        GameHost.tap("lanmevia_res_login_button_guest")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("利用規約&プライバシーポリシー"))
        assertTrue(login.calls.isEmpty())
        GameHost.tap("lanmevia_res_login_cb_def")
        GameHost.tap("lanmevia_res_login_button_guest")
        val data = loggedIn(login.last())
        assertTrue(data.getString("uid").startsWith("u:jp:JP:"))

        // The count is taken here so the checks below show that neither the repeated login nor the
        // token login after clear sends another login request.
        val logins = backend.received("/sdk/user/login").size
        // Already logged in, customLogin("gg") answers with the same session data.
        assertEquals(data.toString(), loggedIn(call { Lanmevia_UnityPlugin.customLogin("gg", it, null) }).toString())
        // After a restart the session is empty but the account is kept: the token login takes it.
        SdkRuntime.loginManager.clear()
        assertEquals(data.getString("uid"), loggedIn(call { Lanmevia_UnityPlugin.customLoginToken(it, Recorder()) }).getString("uid"))
        assertEquals(logins, backend.received("/sdk/user/login").size)
        val user = JSONObject(Lanmevia_UnityPlugin.getUser())
        // getUser carries the region taken from the uid "u:jp:JP:...": code jp and name JP.
        assertEquals(listOf(data["uid"], data["userToken"], "jp", "JP"), listOf("uid", "userToken", "regionCode", "regionName").map { user[it] })
    }

    @Test
    fun xingyinqingLoginDialogTakesTheButtons() {
        // In this dialog the close button is the cancel.
        assertEquals("0, LoginCancel, ", call({ Lanmevia_UnityPlugin.login(it, null) }) { GameHost.tap("btn_login_dialog_close") })
        val login = Recorder()
        Lanmevia_UnityPlugin.login(login, null)
        GameHost.settle()
        // This dialog's first privacy link opens the terms URL, not the privacy one.
        GameHost.tap("tv_lanmevia_login_dialog_privacy_1")
        assertEquals("http://lanmevia.test/terms", GameHost.outside.last().dataString)
        GameHost.tap("btn_lanmevia_login_dialog_guest")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("利用規約&プライバシーポリシー"))
        GameHost.tap("cb_lanmevia_login_dialog_checkbox")
        GameHost.tap("btn_lanmevia_login_dialog_guest")
        assertTrue(login.last().startsWith("1, Success, {\"uid\":\"u:jp:JP:"))
    }

    @Test
    fun googleOnTheWebLinksAndUnlinksAndSwitches() {
        val guest = loggedIn(call { Lanmevia_UnityPlugin.customLogin("guest", it, null) })
        // guest is not a link type and zz is unknown, so both answer LinkTypeInValid.
        assertEquals("0, LinkTypeInValid, ", call { Lanmevia_UnityPlugin.link("guest", it) })
        assertEquals("0, LinkTypeInValid, ", call { Lanmevia_UnityPlugin.unlink("zz", it) })
        // The nanoTime suffix makes the account new on each run, so the backend has not seen it
        // linked before.
        val alice = "alice${System.nanoTime()}@example.com"
        // browse fills in the web form the link opened, with the given fields.
        assertEquals("1, Success, ", call({ Lanmevia_UnityPlugin.link("gg", it) }) { GameHost.browse(mapOf("account" to alice)) })
        assertEquals("[\"gg\"]", Lanmevia_UnityPlugin.getLinkedList())
        assertEquals("1, Success, ", call { Lanmevia_UnityPlugin.unlink("gg", it) })
        assertEquals("[]", Lanmevia_UnityPlugin.getLinkedList())

        assertEquals("0, LoginNoSupport, ", call { Lanmevia_UnityPlugin.switchAccount("zz", it) })
        val bob = "bob${System.nanoTime()}"
        // Switching through the web form to a new gg account logs in a different user named after
        // the account, who becomes the current user with gg linked.
        val switched = loggedIn(call({ Lanmevia_UnityPlugin.switchAccount("gg", it) }) { GameHost.browse(mapOf("account" to bob)) })
        assertEquals(bob, switched.getString("userName"))
        assertNotEquals(guest.getString("uid"), switched.getString("uid"))
        assertEquals(switched.getString("uid"), JSONObject(Lanmevia_UnityPlugin.getUser()).getString("uid"))
        assertEquals("[\"gg\"]", Lanmevia_UnityPlugin.getLinkedList())
    }

    @Test
    fun facebookLoginNeedsTheAppAndTakesItsAnswer() {
        // Without the fb app installed, the login fails at once.
        assertEquals("0, LoginFail, ", call { Lanmevia_UnityPlugin.customLogin("fb", it, null) })
        // Registers the app's ProxyAuth component so the login can start it; answer then returns
        // that component's result.
        GameHost.install("com.facebook.katana/com.facebook.katana.ProxyAuth")
        // An empty result, with no access_token, counts as a cancel.
        assertEquals("0, LoginCancel, ", call({ Lanmevia_UnityPlugin.customLogin("fb", it, null) }) { GameHost.answer(emptyMap()) })
        val login = call({ Lanmevia_UnityPlugin.customLogin("fb", it, null) }) { GameHost.answer(mapOf("access_token" to "fb-${System.nanoTime()}")) }
        assertTrue(login.startsWith("1, Success, {\"uid\":\"u:jp:JP:"))
        assertEquals("[\"fb\"]", Lanmevia_UnityPlugin.getLinkedList())
    }

    @Test
    fun transferCodeLogsInOnTheWebAndDeletionForgetsTheAccount() {
        val guest = loggedIn(call { Lanmevia_UnityPlugin.customLogin("guest", it, null) })
        // The transfer info's data is a JSON object whose id and pwd are used below to log in
        // through the web form.
        val code = JSONObject(call { Lanmevia_UnityPlugin.getTransferInfo("r1", "Role", 1, it) }.removePrefix("1, Success, "))
        assertEquals("1, Success, ", call { Lanmevia_UnityPlugin.logout(0, it) })
        // Logged out, the calls of a logged-in player wait for the next login.
        val waiting = Recorder().also { Lanmevia_UnityPlugin.getTransferInfo("r1", "Role", 1, it) }
        GameHost.settle()
        assertTrue(waiting.calls.isEmpty())
        val fields = mapOf("id" to code.getString("id"), "pwd" to code.getString("pwd"))
        val moved = loggedIn(call({ Lanmevia_UnityPlugin.customLogin("transfer", it, null) }) { GameHost.browse(fields) })
        assertEquals(guest.getString("uid"), moved.getString("uid"))
        // The waiting call is answered after the transfer login, with the same code as before.
        assertEquals("1, Success, $code", waiting.last())
        assertTrue(backend.received("/sdk/user/login").last().contains("type=transfer"))

        assertEquals("1, Success, ", call { Lanmevia_UnityPlugin.logout(1, it) })
        // Deletion sends the user's token to /sdk/user/delete and drops the stored account, so the
        // token login then fails.
        assertTrue(backend.received("/sdk/user/delete").last().contains(moved.getString("userToken")))
        assertEquals("0, LoginFail, ", call { Lanmevia_UnityPlugin.customLoginToken(it, null) })
        val again = loggedIn(call { Lanmevia_UnityPlugin.customLogin("guest", it, null) })
        // The new guest is a fresh account, not the deleted one.
        assertNotEquals(guest.getString("uid"), again.getString("uid"))
    }

    @Test
    fun uidsGiveTheirRegionAndEncodeWithTheSalt() {
        // A "u:" uid gives its second part as the region code and its third, upper-cased, as the
        // region name. Parts after the fourth are ignored.
        assertEquals(LoginInfo("jp", "JP"), LoginSession.parseUid("u:jp:jp:1000001"))
        assertEquals(LoginInfo("ab", "CD"), LoginSession.parseUid("u:ab:cd:x:y"))
        assertEquals(LoginInfo("us", "JP"), LoginSession.parseUid("1us4a50777"))
        // Each input listed gives null; the uid itself is the assertion's message.
        for (uid in listOf("u:ab:cd", "u::cd:1", "1uszz50777", "d:device-1_x")) assertNull(uid, LoginSession.parseUid(uid))

        // The encoded uid is "x:" plus the lower-case hex MD5 of the uid, "&" and the salt.
        val md5 = MessageDigest.getInstance("MD5").digest("u:jp:jp:1&demo-salt".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals("x:$md5", LoginSession.buildEncodedUid("u:jp:jp:1"))
        // A uid that already has a prefix and a plain number both come back unchanged.
        assertEquals("d:abc", LoginSession.normalizePlatformUid("d:abc"))
        assertEquals("123", LoginSession.normalizePlatformUid("123"))
    }

    @Test
    fun storedUserTakesNewTokensForItsUidAndOnlyAnUpdateReplacesItsProfile() {
        // Builds a user from the uid, token and links. idToken is "i-" plus the token, so the
        // merged values can be traced.
        fun data(uid: String, token: String, links: String) = PlatformUserSelfData.fromJson(
            """{"u":"$uid","rt":0,"rn":false,"tk":"$token","te":0,"it":"i-$token","ite":0,"n":"","p":"","e":"","lk":"$links","ex":null}""",
        )!!
        // Region zz is never the backend domain's, so a merge keeps the stored profile.
        val store = UserSessionManager()
        // The true flag stores the user as an update, profile included.
        store.storeUser(data("u:zz:zz:7", "t1", "gg"), true)
        // A non-update store of the same uid takes the new tokens but keeps the stored links: t2
        // and i-t2 with links gg, not gg,fb.
        val merged = store.storeUser(data("u:zz:zz:7", "t2", "gg,fb"), false)!!
        assertEquals(listOf("t2", "i-t2", "gg"), listOf(merged.token, merged.data.idToken, merged.data.links))
        // A fresh manager reads back the same user, so the merge is persisted, not only held in
        // memory.
        assertEquals(merged.data.toString(), UserSessionManager().getCurrentUser()!!.data.toString())
        // As an update, the same uid's links are replaced.
        assertEquals("gg,fb", store.storeUser(data("u:zz:zz:7", "t3", "gg,fb"), true)!!.data.links)

        // A different uid is stored as given even without the update flag, links included.
        store.storeUser(data("u:us:us:8", "t4", ""), false)
        assertEquals("u:us:us:8" to "", UserSessionManager().getCurrentUser()!!.let { it.userId to it.data.links })
    }
}
