/*
 * Runs the account calls in client mode, where the logins shown all resolve to the device's own
 * account. Before each test, startLoggedIn starts the host, inits and logs in, keeping the device
 * uid. Each test then checks that login, logout with or without deletion, switching and linking
 * either return that same uid or refuse with an error code.
 */
package com.lanmevia.sdk.accounts

import com.lanmevia.sdk.GameHost
import com.lanmevia.sdk.Lanmevia_UnityPlugin
import com.lanmevia.sdk.Recorder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account jobs in client mode (the default login mode 0: the device's own account). */
@RunWith(RobolectricTestRunner::class)
class AccountsClientTest {
    /**
     * Hands a fresh Recorder to the call and returns its last answer, so the call must have
     * answered before it returns.
     */
    private fun call(block: (Recorder) -> Unit) = Recorder().also(block).last()
    private fun uid(answer: String) = JSONObject(answer.removePrefix("1, Success, ")).getString("uid")
    /**
     * The device account's uid from the login in startLoggedIn.
     */
    private lateinit var device: String

    @Before
    fun startLoggedIn() {
        GameHost.start()
        assertTrue(call { Lanmevia_UnityPlugin.init("""{"appv":"1.0.0"}""", it) }.startsWith("1, Success, "))
        device = uid(call { Lanmevia_UnityPlugin.login(it, null) })
    }

    @Test
    fun guestLoginIsTheDevicesAccountAgainAfterLogoutAndDeletion() {
        assertTrue(device.startsWith("d:device-1_"))
        assertEquals(device, uid(call { Lanmevia_UnityPlugin.customLogin("fb", it, Recorder()) }))
        assertEquals(device, JSONObject(Lanmevia_UnityPlugin.getUser()).getString("uid"))
        // Both plain logout (0) and deletion (1) are tried. Neither removes the device account, so
        // each time the token login returns it and gg stays unsupported.
        for (deleteAccount in listOf(0, 1)) {
            assertEquals("1, Success, ", call { Lanmevia_UnityPlugin.logout(deleteAccount, it) })
            assertEquals("0, LoginNoSupport, ", call { Lanmevia_UnityPlugin.customLogin("gg", it, null) })
            assertEquals(device, uid(call { Lanmevia_UnityPlugin.customLoginToken(it, Recorder()) }))
        }
        assertEquals(device, uid(call { Lanmevia_UnityPlugin.login(it, Recorder()) }))
    }

    @Test
    fun noSwitchNorLinksWithoutTheServer() {
        // A known type and an unknown one are both refused with LoginNoSupport, so switching never
        // leaves the device account.
        assertEquals("0, LoginNoSupport, ", call { Lanmevia_UnityPlugin.switchAccount("gg", it) })
        assertEquals("0, LoginNoSupport, ", call { Lanmevia_UnityPlugin.switchAccount("zz", it) })
        assertEquals("0, NotReady, ", call { Lanmevia_UnityPlugin.link("gg", it) })
        assertEquals("0, NotReady, ", call { Lanmevia_UnityPlugin.unlink("fb", it) })
        assertEquals("[]", Lanmevia_UnityPlugin.getLinkedList())
        assertEquals(device, JSONObject(Lanmevia_UnityPlugin.getUser()).getString("uid"))
    }
}
