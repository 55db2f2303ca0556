package com.lanmevia.sdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanmevia.backend.Backend
import com.unity3d.player.UnityPlayer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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
    private val controllers = mutableMapOf<Activity, ActivityController<out Activity>>()
    /** The intents the SDK started to other apps (the browser, the Facebook app); the last is on top. */
    val outside = mutableListOf<Intent>()
    /** This app's activity that another app's screen covers, paused until the player comes back. */
    private var covered: Activity? = null
    private var messagesSeen = 0
    private var toastsSeen = 0
    private var outsideSeen = 0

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
        // Each test's application counts its toasts from 0.
        toastsSeen = ShadowToast.shownToastCount()
        controllers.clear()
        outside.clear()
        outsideSeen = 0
        game = launch(Intent(app, GameActivity::class.java)) as GameActivity
        settle()
        return this
    }

    /** Lets the main thread and the background work (HTTP) run until things are quiet. */
    fun settle(rounds: Int = 20) {
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idle()
            endFinished()
            launchStarted()
            Thread.sleep(25)
        }
    }

    /** Lets [seconds] pass on the main thread's clock, while background work runs. */
    fun wait(seconds: Double) {
        val steps = (seconds * 10).toInt().coerceAtLeast(1)
        repeat(steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            endFinished()
            launchStarted()
            Thread.sleep(10)
        }
        settle()
    }

    /** Android's part: an activity the SDK starts in this app is created and shown. */
    private fun launchStarted() {
        val app = RuntimeEnvironment.getApplication()
        val started = shadowOf(app).nextStartedActivity ?: return
        if (started.component?.packageName == app.packageName) {
            launch(started)
            return
        }
        // Another app's screen comes on top of this app's.
        outside += started
        covered = activities.lastOrNull { !it.isFinishing }?.also { controllers[it]?.pause() }
    }

    /**
     * Android's part: an activity that has finished is paused, stopped and destroyed, and the one
     * beneath it resumes, unless another app's screen covers it.
     */
    private fun endFinished() {
        val ended = activities.filter { it.isFinishing && it !== covered }
        if (ended.isEmpty()) return
        for (activity in ended) {
            val controller = controllers.remove(activity)!!
            if (activity.isResumed) controller.pause()
            controller.stop().destroy()
            activities.remove(activity)
        }
        activities.lastOrNull()?.takeIf { !it.isResumed && covered == null }?.let { controllers[it]!!.resume() }
    }

    /** The activity on top pauses while the one [intent] starts comes over it. */
    private fun launch(intent: Intent): Activity {
        activities.lastOrNull { it.isResumed }?.let { controllers[it]!!.pause() }
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers[controller.get()] = controller
        activities += controller.get()
        return controller.get()
    }

    /** The player comes back from the other app to this app's activity it covered. */
    private fun comeBack() {
        covered?.let { controllers[it]?.resume() }
        covered = null
        settle()
    }

    /**
     * The browser: GETs the page the SDK opened last, submits its form with its hidden fields and
     * [fields], and opens the redirect as Android does: a VIEW intent to this app's activity whose
     * intent filter takes it (the running one, if any, gets it as a new intent).
     */
    fun browse(fields: Map<String, String>) {
        val page = outside.last { it.action == Intent.ACTION_VIEW && it.data?.scheme?.startsWith("http") == true }.data!!
        val html = URL(page.toString()).readText()
        val action = Regex("<form action=\"([^\"]*)\"").find(html)!!.groupValues[1]
        val hidden = Regex("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").findAll(html)
            .associate { it.groupValues[1] to Html.fromHtml(it.groupValues[2], 0).toString() }
        val submit = page.buildUpon().encodedPath(action).clearQuery()
        (hidden + fields).forEach { (name, value) -> submit.appendQueryParameter(name, value) }
        val connection = URL(submit.build().toString()).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        connection.disconnect()
        val app = RuntimeEnvironment.getApplication()
        val target = app.packageManager.resolveActivity(redirect, 0)?.activityInfo ?: error("no activity takes $redirect")
        redirect.component = ComponentName(target.packageName, target.name)
        val running = activities.lastOrNull { it.javaClass.name == target.name && !it.isFinishing }
        if (running == null) launch(redirect) else controllers[running]!!.newIntent(redirect)
        comeBack()
    }

    /**
     * The player has another app: its activity [component] ("package/class"), e.g. the Facebook
     * app's login, which also takes shared text and images as a share app does.
     */
    fun install(component: String) {
        val activity = ComponentName.unflattenFromString(component)!!
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packages.addActivityIfNotPresent(activity)
        for (action in listOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) {
            packages.addIntentFilterForActivity(activity, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataType("*/*")
            })
        }
    }

    /**
     * The other app this app's activity (the game's, or the SDK's screen over it) started last for
     * a result answers: RESULT_OK with [extras], or RESULT_CANCELED when there are none (the
     * player backed out).
     */
    fun answer(extras: Map<String, String>) {
        val data = Intent().apply { extras.forEach { (name, value) -> putExtra(name, value) } }
        shadowOf(covered ?: game).receiveResult(outside.last(), if (extras.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        comeBack()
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

    /** The Unity messages, toasts and other apps' screens opened that came since the last call. */
    fun newOutput(): List<String> {
        val out = mutableListOf<String>()
        synchronized(UnityPlayer.messages) {
            UnityPlayer.messages.drop(messagesSeen).forEach { out += "UnitySendMessage $it" }
            messagesSeen = UnityPlayer.messages.size
        }
        outside.drop(outsideSeen).forEach { out += "opened: ${it.data ?: it.component?.flattenToShortString() ?: it.action}" }
        outsideSeen = outside.size
        val toasts = ShadowToast.shownToastCount()
        if (toasts > toastsSeen) {
            out += "toast: ${ShadowToast.getTextOfLatestToast()}"
            toastsSeen = toasts
        }
        return out
    }
}

/** A Unity callback that keeps each call as "ret, msg, data". */
class Recorder : Lanmevia_UnityCallback {
    val calls = java.util.concurrent.CopyOnWriteArrayList<String>()

    override fun onFinish(ret: Int, msg: String, data: String) {
        calls += "$ret, $msg, $data"
    }

    /** The last call, after letting the SDK run until one came. */
    fun last(): String {
        repeat(100) { if (calls.isEmpty()) GameHost.settle(5) }
        return calls.last()
    }
}
