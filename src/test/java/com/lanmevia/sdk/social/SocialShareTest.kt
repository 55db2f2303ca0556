package com.lanmevia.sdk.social

import android.content.Intent
import android.net.Uri
import com.lanmevia.sdk.GameHost
import com.lanmevia.sdk.Lanmevia_UnityPlugin
import com.lanmevia.sdk.Recorder
import java.io.File
import java.net.URLDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Social share as the game calls it through the Unity plugin. */
@RunWith(RobolectricTestRunner::class)
class SocialShareTest {
    @Before
    fun startGame() {
        GameHost.start()
        val init = Recorder()
        Lanmevia_UnityPlugin.init("""{"appv":"1.0.0"}""", init)
        assertTrue(init.last().startsWith("1, Success, "))
    }

    private fun share(options: String?): String {
        val cb = Recorder()
        Lanmevia_UnityPlugin.socialShare(options, cb)
        return cb.last()
    }

    /** The intent the system share sheet was asked to send. */
    private fun sheetTarget(): Intent {
        val chooser = GameHost.outside.last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun aLinkGoesToTheSystemShareSheet() {
        assertEquals("1, Success, ", share("""{"type":"sys","url":"https://lanmevia.test/p"}"""))
        val send = sheetTarget()
        assertEquals("${Intent.ACTION_SEND} text/plain", "${send.action} ${send.type}")
        assertEquals("https://lanmevia.test/p", send.getStringExtra(Intent.EXTRA_TEXT))
        GameHost.settle()
        assertTrue(GameHost.backend.received("/flowapp/event").map { URLDecoder.decode(it, "UTF-8") }
            .any { it.contains("js_share") && it.contains("\"tab_a\":\"sys\"") })
    }

    @Test
    fun anImageGoesToTheSheetAndNothingToShareFails() {
        val shot = File(RuntimeEnvironment.getApplication().cacheDir, "shot.png").apply { writeText("png") }
        assertEquals("1, Success, ", share("""{"type":"line","imgPath":"$shot"}"""))
        val send = sheetTarget()
        assertEquals("image/*", send.type)
        // The taking app reads the image through the SDK's provider, by the permission granted with it.
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.lanmevia.sdk.lanmevia.share/cache/shot.png", stream.toString())
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("png", RuntimeEnvironment.getApplication().contentResolver.openInputStream(stream)!!.reader().readText())

        val started = GameHost.outside.size
        assertEquals("0, Fail, ", share("""{"type":"sys"}"""))
        for (bad in listOf(null, "", "{}", """{"type":""}""", "not json")) {
            assertEquals("0, options invalid, ", share(bad))
        }
        assertEquals(started, GameHost.outside.size)
    }

    @Test
    fun fbAndMessengerGoToTheirAppsAndFailWithoutThem() {
        val fb = """{"type":"fb","url":"https://lanmevia.test/p"}"""
        val messenger = """{"type":"messenger","imgPath":"/sdcard/shot.png"}"""
        val started = GameHost.outside.size
        assertEquals("0, Fail, ", share(fb))
        assertEquals("0, Fail, ", share(messenger))
        assertEquals(started, GameHost.outside.size)

        GameHost.install("com.facebook.katana/com.facebook.katana.ShareActivity")
        GameHost.install("com.facebook.orca/com.facebook.orca.ShareActivity")
        val shared = Recorder()
        Lanmevia_UnityPlugin.socialShare(fb, shared)
        GameHost.settle()
        assertEquals("com.facebook.katana", GameHost.outside.last().`package`)
        GameHost.answer(mapOf("postId" to "p1"))
        assertEquals("1, Success, ", shared.last())

        val backedOut = Recorder()
        Lanmevia_UnityPlugin.socialShare(messenger, backedOut)
        GameHost.settle()
        assertEquals("com.facebook.orca ${Intent.ACTION_SEND_MULTIPLE}", GameHost.outside.last().run { "$`package` $action" })
        GameHost.answer(emptyMap())
        assertEquals("0, Fail, ", backedOut.last())
    }
}
