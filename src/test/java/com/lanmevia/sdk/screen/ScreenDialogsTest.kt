/*
 * Robolectric tests that drive the SDK's dialogs inside the fake GameHost and check view text,
 * visibility, backend requests, recorded events and outgoing intents. Before each test,
 * loginAsGuest starts the host, registers the active callback, then runs init and customLogin, in
 * that order. Each test opens a dialog, lets posted work run with settle, taps views by their id
 * names and asserts on what remains. The helpers look views up by id name; the host's lookups
 * throw when a view is absent.
 */
package com.lanmevia.sdk.screen

import android.app.Dialog
import android.content.ClipboardManager
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.lanmevia.sdk.GameHost
import com.lanmevia.sdk.Lanmevia_UnityPlugin
import com.lanmevia.sdk.Recorder
import com.lanmevia.sdk.business.ExternalLinkHandler
import com.lanmevia.sdk.business.float_.FloatBindDialog
import com.lanmevia.sdk.business.float_.FloatDeleteAccountDialog
import com.lanmevia.sdk.business.float_.FloatEmailDialog
import com.lanmevia.sdk.business.float_.FloatFaqDialog
import com.lanmevia.sdk.business.login1.BindType
import com.lanmevia.sdk.business.xingyinqing.NoticeDialog
import com.lanmevia.sdk.business.xingyinqing.UrlHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The dialogs a game opens itself (float dialogs, notice, external link), and the account center
 * of a game on the "dmm" channel; a guest on the server is logged in.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenDialogsTest {
    /**
     * The active callback for every test; the deletion test expects its last entry to be "1,
     * logout, ".
     */
    private val events = Recorder()

    @Before
    fun loginAsGuest() {
        // The account-center test depends on the "dmm" channel given here.
        GameHost.start(mapOf("lanmevia_res_login_mode" to "2", "lanmevia_res_channel" to "dmm"))
        // Registered before init and login, so later events such as the logout after a deletion
        // reach events.
        Lanmevia_UnityPlugin.activeSetCallback(events)
        // Each call gets its own Recorder, and only its last answer is checked for the success
        // prefix "1,".
        assertTrue(Recorder().also { Lanmevia_UnityPlugin.init("""{"appv":"1.0.0"}""", it) }.last().startsWith("1,"))
        assertTrue(Recorder().also { Lanmevia_UnityPlugin.customLogin("guest", it, null) }.last().startsWith("1,"))
    }

    private fun text(id: String) = (GameHost.find(id) as TextView).text.toString()
    /**
     * runCatching turns any throw from find into false, so a view that is absent or was dismissed
     * reads as not shown.
     */
    private fun shown(id: String) = runCatching { GameHost.find(id) }.isSuccess
    /**
     * Depth-first search of a view tree; returns the first WebView found, or null when the tree
     * holds none.
     */
    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    @Test
    fun dmmChannelAccountCenterKeepsOnlyTransferAndRecovery() {
        Lanmevia_UnityPlugin.showAccountCenter()
        // Lets posted main-looper work finish before the rows are looked up.
        GameHost.settle()
        assertTrue(shown("rel_account_get_transfer") && shown("rel_account_recovery") && shown("btn_account_close"))
        // The row name is the assertion message, so a failure names the row that showed.
        for (row in listOf("bind", "account_del", "logout", "send_mail")) assertFalse(row, shown("rel_account_$row"))
    }

    @Test
    fun floatBindShowsTheGivenTypesAndLinks() {
        // Only fb is offered, so no gg row is built.
        FloatBindDialog().showBindDialog(listOf(BindType.fb))
        assertFalse(shown("rel_float_bind_item_gg"))
        assertEquals("連携", text("btn_float_bind_item_fb_btn"))
        // The stub LoginManager sends its callback an error unless the ProxyAuth activity
        // resolves, so the install must come before the tap.
        GameHost.install("com.facebook.katana/com.facebook.katana.ProxyAuth")
        GameHost.tap("btn_float_bind_item_fb_btn")
        // The stub login succeeds only with a non-empty access_token; nanoTime gives each run its
        // own token.
        GameHost.answer(mapOf("access_token" to "fb-${System.nanoTime()}"))
        assertEquals("連携済み", text("btn_float_bind_item_fb_btn"))
        // A second tap on a linked row turns the label back to unlinked.
        GameHost.tap("btn_float_bind_item_fb_btn")
        assertEquals("連携", text("btn_float_bind_item_fb_btn"))
        GameHost.tap("btn_float_bind_close")
        assertFalse(shown("btn_float_bind_close"))
    }

    @Test
    fun floatDeleteAccountClosesBothDialogsAfterTheDeletion() {
        // A plain shown dialog stands in as the main dialog, so the test can see whether it gets
        // dismissed.
        val main = Dialog(GameHost.game).apply { show() }
        var done = 0
        FloatDeleteAccountDialog().showDeleteAccountDialog(main) { done++ }
        // Declining leaves the main dialog open; a fresh delete dialog is opened for the confirm
        // path.
        GameHost.tap("btn_float_del_ac_no")
        assertTrue(main.isShowing)
        FloatDeleteAccountDialog().showDeleteAccountDialog(main) { done++ }
        GameHost.tap("btn_float_del_ac_confirm")
        assertEquals(1, GameHost.backend.received("/sdk/user/delete").size)
        assertEquals("1, logout, ", events.last())
        assertFalse(main.isShowing || shown("btn_float_del_ac_confirm"))
        // The callback ran once, only after the confirmed deletion.
        assertEquals(1, done)
    }

    @Test
    fun floatEmailCopiesTheAddressAndFaqShowsThePage() {
        FloatEmailDialog().showEmailDialog("help@game.example")
        GameHost.tap("tv_float_email_text")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        assertEquals("help@game.example", clipboard.primaryClip!!.getItemAt(0).text)
        GameHost.tap("btn_float_email_close")

        FloatFaqDialog().showFaqDialog("http://lanmevia.test/faq")
        assertEquals("http://lanmevia.test/faq", shadowOf(GameHost.find("wv_float_faq_content") as WebView).lastLoadedUrl)
        GameHost.tap("btn_float_faq_close")
        assertFalse(shown("wv_float_faq_content"))
    }

    @Test
    fun noticeShowsHtmlWithLinksAndOkCloses() {
        NoticeDialog(null, """<p>Hello <a href="http://lanmevia.test/news">news</a></p>""", false).show()
        GameHost.settle()
        assertEquals("お知らせ", text("tv_lanmevia_notice_title"))
        val content = GameHost.find("tv_lanmevia_notice_content") as TextView
        // trim drops the line breaks that the paragraph markup can add around the text.
        assertEquals("Hello news", content.text.toString().trim())
        assertTrue(content.movementMethod is LinkMovementMethod)
        // Clicks the single link span directly instead of simulating a touch.
        content.text.let { it as android.text.Spanned }.getSpans(0, content.text.length, URLSpan::class.java).single().onClick(content)
        GameHost.settle()
        // outside records the intents started outside the game; the link must leave as the last
        // one.
        assertEquals("http://lanmevia.test/news", GameHost.outside.last().dataString)
        GameHost.tap("btn_flow_998_notice_ok")
        assertFalse(shown("tv_lanmevia_notice_content"))
    }

    @Test
    fun updateNoticeForcedKeepsOpenAndOptionalMayBeClosed() {
        var updates = 0
        // A forced update with hidden actions shows no close button; OK runs onOk but leaves the
        // dialog open.
        NoticeDialog(null, "", false).apply { forceUpdate = true; hideActions = true; onOk = { updates++ } }.show()
        assertEquals("強制アップデート通知", text("tv_lanmevia_notice_title"))
        assertFalse(shown("btn_lanmevia_notice_close"))
        GameHost.tap("btn_flow_998_notice_ok")
        assertEquals(1, updates)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Dismissed by hand so the next notice starts with no dialog open.
        ShadowDialog.getLatestDialog().dismiss()

        var confirmed = 0
        // Without hideActions the close button shows, runs the confirm callback once and dismisses
        // the dialog.
        NoticeDialog(null, "", false).apply { forceUpdate = true; setConfirmCallback(true) { confirmed++ } }.show()
        assertEquals("新しいバージョンが利用可能です", text("tv_lanmevia_notice_title"))
        GameHost.tap("btn_lanmevia_notice_close")
        assertEquals(1, confirmed)
        assertFalse(shown("tv_lanmevia_notice_title"))
    }

    @Test
    fun externalLinkGoesToTheRegisteredHandlerElseToADialog() {
        val taken = mutableListOf<String>()
        UrlHandler.current = object : UrlHandler {
            // Every call is recorded, but only URLs ending in /game are claimed; the second URL is
            // refused and falls back to a dialog.
            override fun open(isFullScreen: Boolean, url: String, args: Any?) = url.endsWith("/game").also { taken += "$isFullScreen $url $args" }
        }
        try {
            ExternalLinkHandler.openExternalUrl(true, "http://lanmevia.test/game", "a")
            assertEquals(listOf("true http://lanmevia.test/game a"), taken)
            // getLatestDialog can be null when no dialog was ever shown, hence the comparison with
            // true.
            assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
            ExternalLinkHandler.openExternalUrl(false, "http://lanmevia.test/page")
            assertEquals(2, taken.size)
        } finally {
            // The handler is static, so it is cleared even if an assertion fails, keeping later
            // tests free of it.
            UrlHandler.current = null
        }
        // The fallback dialog holds its WebView somewhere under the decor view.
        val web = webView(ShadowDialog.getLatestDialog().window!!.decorView)!!
        assertEquals("http://lanmevia.test/page", shadowOf(web).lastLoadedUrl)
    }
}
