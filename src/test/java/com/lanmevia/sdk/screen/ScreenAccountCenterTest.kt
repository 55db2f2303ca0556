/*
 * Drives the account center the game opens with showAccountCenter, for a guest logged in on the
 * server, and the plugin's transfer calls. GameHost taps, types into and finds views by their id
 * names, and answer feeds a login result back. Each check looks at what the user sees and at what
 * reached the backend, the plugin, the toasts and the intents sent outside. Events the SDK raises,
 * such as logout, reach the events recorder.
 */
package com.lanmevia.sdk.screen

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.lanmevia.sdk.GameHost
import com.lanmevia.sdk.Lanmevia_ReceiverActivity
import com.lanmevia.sdk.Lanmevia_UnityPlugin
import com.lanmevia.sdk.Recorder
import com.lanmevia.sdk.common.ActivityHolder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The account center (showAccountCenter) row by row, and the transfer calls, for a guest on the server. */
@RunWith(RobolectricTestRunner::class)
class ScreenAccountCenterTest {
    /**
     * Gets the SDK's active events, such as "1, logout, ".
     */
    private val events = Recorder()

    @Before
    fun loginAsGuest() {
        GameHost.start(mapOf("lanmevia_res_login_mode" to "2"))
        // Set before login, so every event raised from here on is recorded.
        Lanmevia_UnityPlugin.activeSetCallback(events)
        val init = Recorder().also { Lanmevia_UnityPlugin.init("""{"appv":"1.0.0"}""", it) }
        assertTrue(init.last().startsWith("1,"))
        val login = Recorder().also { Lanmevia_UnityPlugin.customLogin("guest", it, null) }
        assertTrue(login.last().startsWith("1,"))
        // This role's id and name go out with transfer code requests.
        Lanmevia_UnityPlugin.pushRoleInfo("r1", "Alice", "s1")
    }

    private fun openAccountCenter(): Lanmevia_ReceiverActivity {
        Lanmevia_UnityPlugin.showAccountCenter()
        GameHost.settle()
        // The account center is the last activity the host started.
        return GameHost.activities.last() as Lanmevia_ReceiverActivity
    }

    private fun text(id: String) = (GameHost.find(id) as TextView).text.toString()
    /**
     * find throws when no view has that id, so a failure here means the row is not on screen.
     */
    private fun shown(id: String) = runCatching { GameHost.find(id) }.isSuccess

    @Test
    fun bindRowsLinkAndUnlinkTheConfiguredPlatforms() {
        openAccountCenter()
        // Opens the bind rows.
        GameHost.tap("rel_account_bind")
        assertTrue(shown("rel_bind_bind_view_gg"))
        // Before linking, the fb button shows its link label.
        assertEquals("連携", text("btn_bind_bind_state_fb"))
        // Installs the app the fb link flow hands off to, so linking can go ahead.
        GameHost.install("com.facebook.katana/com.facebook.katana.ProxyAuth")
        GameHost.tap("btn_bind_bind_state_fb")
        // A token made unique with nanoTime, so it was never linked before.
        GameHost.answer(mapOf("access_token" to "fb-${System.nanoTime()}"))
        assertEquals("連携解除", text("btn_bind_bind_state_fb"))
        assertTrue(Lanmevia_UnityPlugin.getLinkedList().contains("fb"))
        // A second tap on the linked row unlinks it, with one unlink request.
        GameHost.tap("btn_bind_bind_state_fb")
        assertEquals("連携", text("btn_bind_bind_state_fb"))
        assertEquals(1, GameHost.backend.received("/sdk/user/unlink").size)
    }

    @Test
    fun transferRowIssuesTheCodeOnceAndOnlyWhenBothPartsCame() {
        openAccountCenter()
        GameHost.tap("rel_account_get_transfer")
        // Makes transfer/get fail for the tap below, then sets it back to 0 so later requests
        // succeed.
        GameHost.backend.failNext("/sdk/user/transfer/get", 10)
        GameHost.tap("btn_transfer_reset_paw")
        GameHost.backend.failNext("/sdk/user/transfer/get", 0)
        // After the failure no code is shown, the button stays usable and a toast explains.
        assertEquals("", text("tv_transfer_transfer_id"))
        assertTrue(GameHost.find("btn_transfer_reset_paw").isEnabled)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())

        // This time the code is issued. The plugin call then returns that same code, and the
        // button is disabled so no second code is asked for.
        GameHost.tap("btn_transfer_reset_paw")
        val issued = Recorder().also { Lanmevia_UnityPlugin.getTransferInfo("r1", "Alice", 1, it) }
        val code = JSONObject(issued.last().removePrefix("1, Success, "))
        assertEquals(code.getString("id"), text("tv_transfer_transfer_id"))
        assertEquals(code.getString("pwd"), text("tv_transfer_transfer_pwd"))
        assertFalse(GameHost.find("btn_transfer_reset_paw").isEnabled)
        val sent = GameHost.backend.received("/sdk/user/transfer/get").last()
        // The role from pushRoleInfo goes with the request.
        assertTrue(sent, sent.contains("role_name=Alice") && sent.contains("role_id=r1"))
    }

    @Test
    fun transferCallsIssueSaveAndLoadThroughTheBackend() {
        val first = Recorder().also { Lanmevia_UnityPlugin.getTransferInfo("r1", "Alice", 1, it) }.last()
        val again = Recorder().also { Lanmevia_UnityPlugin.getTransferInfo("r1", "Alice", 1, it) }.last()
        assertTrue(first, first.startsWith("1, Success, {\"id\":"))
        // A second call returns the same code as the first.
        assertEquals(first, again)
        val saved = Recorder().also { Lanmevia_UnityPlugin.transferSave("""{"lv":3}""", it) }
        assertEquals("1, Success, ", saved.last())
        // transferLoad returns exactly what transferSave stored.
        assertEquals("1, Success, {\"lv\":3}", Recorder().also { Lanmevia_UnityPlugin.transferLoad(it) }.last())

        GameHost.backend.failNext("/sdk/user/transfer/get", 10)
        val failed = Recorder().also { Lanmevia_UnityPlugin.getTransferInfo("r1", "Alice", 1, it) }
        // While the backend fails, the call answers "0, Fail, " with empty data.
        assertEquals("0, Fail, ", failed.last())
        // Sets transfer/get back to 0, as the failure set above is undone here.
        GameHost.backend.failNext("/sdk/user/transfer/get", 0)
    }

    @Test
    fun deleteRowAsksFirstThenDeletesTheAccountAndCloses() {
        val screen = openAccountCenter()
        GameHost.tap("rel_account_account_del")
        // Cancel deletes nothing and stays on the account center.
        GameHost.tap("btn_del_cancel")
        assertTrue(shown("rel_account_account_del"))
        assertTrue(GameHost.backend.received("/sdk/user/delete").isEmpty())
        GameHost.tap("rel_account_account_del")
        GameHost.tap("btn_del_ok")
        assertEquals(1, GameHost.backend.received("/sdk/user/delete").size)
        // Deleting also logs out and closes the screen.
        assertEquals("1, logout, ", events.last())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun logoutRowLogsOutAndCloses() {
        val screen = openAccountCenter()
        GameHost.tap("rel_account_logout")
        assertEquals("1, logout, ", events.last())
        assertTrue(screen.isFinishing)
        // After logout no platforms are linked.
        assertEquals("[]", Lanmevia_UnityPlugin.getLinkedList())
    }

    @Test
    fun closeAndRecoveryRows() {
        val screen = openAccountCenter()
        val toasts = ShadowToast.shownToastCount()
        GameHost.tap("rel_account_recovery")
        // The recovery row only shows a toast.
        assertTrue(ShadowToast.shownToastCount() > toasts)
        GameHost.tap("btn_account_close")
        assertTrue(screen.isFinishing)
        // Once the screen closes, ActivityHolder points at the game again.
        assertSame(GameHost.game, ActivityHolder.activity)
    }

    @Test
    fun mailRowChecksEachRequiredFieldThenHandsTheReportToAMailApp() {
        openAccountCenter()
        GameHost.tap("rel_account_send_mail")
        // Listed in the order the form checks them. Each toast is the one shown while that field
        // and all after it are still empty.
        val steps = listOf(
            "cb_mail_bugs_check_box" to "プライバシーポリシーを確認してください。",
            "ed_send_mail_user_name" to "必須項目（プレイヤー名）が未入力です",
            "ed_send_mail_uid" to "必須項目（ユーザーID）が未入力です",
            "ed_send_mail_device_name" to "必須項目（利用機種）が未入力です",
            "ed_send_mail_start_time" to "必須項目（発生した日時）が未入力です",
            "ed_send_mail_user_operate_desc" to "必須項目（発生した問題の詳細）が未入力です",
            "ed_send_mail_device_system_version" to "必須項目（ご利用OSのバージョン）が未入力です",
            "cb_mail_bugs_operator_4_check_box" to "必須項目（通信環境）が未入力です",
        )
        for ((field, toast) in steps) {
            GameHost.tap("btn_send_mail_bugs_send")
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            // Check boxes are tapped and text fields get "v-" plus their own id.
            if (field.startsWith("cb_")) GameHost.tap(field) else GameHost.type(field, "v-$field")
        }
        GameHost.tap("rl_send_mail_system_desc_layout")
        val picker = ShadowPopupMenu.getLatestPopupMenu()
        // Menu item 1 sets the system field to "iOS".
        shadowOf(picker).onMenuItemClickListener.onMenuItemClick(picker.menu.getItem(1))
        picker.dismiss()
        GameHost.settle()
        assertEquals("iOS", text("tv_send_mail_system"))
        GameHost.tap("btn_send_mail_bugs_send")
        // Sending with no mail app installed only shows a toast.
        assertEquals("メールアプリをインストールしてください", ShadowToast.getTextOfLatestToast())

        val app = RuntimeEnvironment.getApplication()
        GameHost.install("com.example.mail/com.example.mail.Compose")
        GameHost.tap("btn_send_mail_bugs_send")
        // The outgoing intent carries the mail intent under EXTRA_INTENT.
        @Suppress("DEPRECATION")
        val mail = GameHost.outside.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The subject is the app's label followed by the report suffix.
        assertEquals("${app.applicationInfo.loadLabel(app.packageManager)} 不具合報告", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The body carries the picked OS with the typed version, and "Wi-Fi" from the network
        // check box that was tapped.
        assertTrue(body, body.contains("ご利用OSのバージョン: iOS v-ed_send_mail_device_system_version") && body.contains("通信環境: Wi-Fi"))
        // Sending leaves the mail row on screen.
        assertTrue(shown("rel_account_send_mail"))
    }
}
