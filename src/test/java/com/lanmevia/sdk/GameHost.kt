package com.lanmevia.sdk

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanmevia.backend.Backend
import com.unity3d.player.UnityPlayer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Plays the host's part for the tests and the example: the backend stand-in (one per JVM), the
 * settings that point the SDK at it, the game's activity, Android's activity starts, and the
 * user's taps and typing on the top window.
 */
object GameHost {
    val backend: Backend by lazy { Backend.start() }
    lateinit var game: GameActivity
    /** The activities started so far, the game's first; the last is on top. */
    val activities = mutableListOf<Activity>()
    private var messagesSeen = 0
    private var toastsSeen = 0

    /** Points the SDK at the backend and creates and resumes the game's activity. */
    fun start(settings: Map<String, String> = emptyMap()): GameHost {
        val app = RuntimeEnvironment.getApplication()
        val packageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        packageInfo.versionName = "1.0.0"
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val info = packageInfo.applicationInfo!!
        val metaData = info.metaData ?: Bundle().also { info.metaData = it }
        metaData.putString("lanmevia_res_scheme", "http")
        metaData.putString("lanmevia_res_host", "lanmevia.test:${backend.port()}")
        settings.forEach { (key, value) -> metaData.putString(key, value) }
        activities.clear()
        game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        activities += game
        settle()
        return this
    }

    /** Lets the main thread and the background work (HTTP) run until things are quiet. */
    fun settle(rounds: Int = 20) {
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idle()
            launchStarted()
            Thread.sleep(25)
        }
    }

    /** Lets [seconds] pass on the main thread's clock, while background work runs. */
    fun wait(seconds: Double) {
        val steps = (seconds * 10).toInt().coerceAtLeast(1)
        repeat(steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            launchStarted()
            Thread.sleep(10)
        }
        settle()
    }

    /** Android's part: an activity the SDK starts in this app is created and shown. */
    private fun launchStarted() {
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
        val name = started.component?.className ?: return
        val type = Class.forName(name).asSubclass(Activity::class.java)
        activities += Robolectric.buildActivity(type, started).setup().get()
    }

    /** The root view of the window on top: the last dialog or popup, else the top activity. */
    fun topView(): View {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        return views.filterIsInstance<View>().lastOrNull { it.isShown } ?: activities.last().window.decorView
    }

    fun find(idName: String): View {
        val app = RuntimeEnvironment.getApplication()
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        return findIn(topView(), id) ?: error("no view $idName on the top window")
    }

    private fun findIn(view: View, id: Int): View? {
        if (view.id == id && view.isShown) return view
        if (view is ViewGroup) {
            for (i in view.childCount - 1 downTo 0) findIn(view.getChildAt(i), id)?.let { return it }
        }
        return null
    }

    fun tap(idName: String) {
        find(idName).performClick()
        settle()
    }

    fun type(idName: String, text: String) {
        (find(idName) as TextView).text = text
        settle()
    }

    /** The Unity messages and toasts that came since the last call. */
    fun newOutput(): List<String> {
        val out = mutableListOf<String>()
        synchronized(UnityPlayer.messages) {
            UnityPlayer.messages.drop(messagesSeen).forEach { out += "UnitySendMessage $it" }
            messagesSeen = UnityPlayer.messages.size
        }
        val toasts = ShadowToast.shownToastCount()
        if (toasts > toastsSeen) {
            out += "toast: ${ShadowToast.getTextOfLatestToast()}"
            toastsSeen = toasts
        }
        return out
    }
}
