/*
 * Checks the online config's update switch. With "update" set before start, init brings up a
 * notice dialog. Its OK button sends an ACTION_VIEW intent for the URL that follows the comma in
 * the config value.
 */
package com.lanmevia.sdk

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The online config's update switch, on the game's start (the JVM's only one, so a class of its own). */
@RunWith(RobolectricTestRunner::class)
class UpdateNoticeTest {
    @Test
    fun updateNoticeOpensTheStoreUrlFromTheConfig() {
        GameHost.backend.setConfig("update", "1,http://lanmevia.test/store")
        GameHost.start()
        val init = Recorder()
        Lanmevia_UnityPlugin.init("""{"appv":"2.1.0"}""", init)
        assertTrue(init.last().startsWith("1, Success, "))
        // The dialog is shown from queued work, so it exists only after settle.
        GameHost.settle()
        val notice = ShadowDialog.getLatestDialog()
        assertTrue(notice.isShowing)
        GameHost.tap("btn_flow_998_notice_ok")
        val opened = GameHost.outside.last()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://lanmevia.test/store", opened.dataString)
    }
}
