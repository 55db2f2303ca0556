/*
 * The SDK's own activity: it opens over the game and hosts one SDK screen (an InternalActivity),
 * e.g. the account settings, until that screen asks to finish.
 */
package com.lanmevia.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lanmevia.sdk.common.ActivityHolder

class Lanmevia_ReceiverActivity : Activity() {

    /**
     * A screen hosted by the receiver. It builds its views on ActivityHolder.activity, which is
     * the receiver while the screen is shown, and calls the finish function it is given to close.
     * A screen needs a public no-argument constructor.
     */
    abstract class InternalActivity {
        abstract fun onCreate(finish: () -> Unit)
    }

    /** The activity that was current before the receiver, given back when it closes. */
    private var previous: Activity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screenName = intent.getStringExtra(EXTRA_SCREEN)
        if (screenName == null) {
            finish()
            return
        }
        previous = ActivityHolder.activity
        ActivityHolder.activity = this
        val screen = Class.forName(screenName).getDeclaredConstructor().newInstance() as InternalActivity
        screen.onCreate { finish() }
    }

    /** A sign-in the screen started (e.g. linking Facebook) answers here: handed to the SDK as the game's activity does. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Lanmevia_SDKAndroid.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Another activity may have become current meanwhile; only the receiver's own turn ends.
        if (ActivityHolder.activity === this) {
            ActivityHolder.activity = previous
        }
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_SCREEN = "lanmevia_screen"

        /** Opens the receiver over [activity], hosting a new [screen]. */
        fun start(activity: Activity, screen: Class<out InternalActivity>) {
            val intent = Intent(activity, Lanmevia_ReceiverActivity::class.java)
                .putExtra(EXTRA_SCREEN, screen.name)
            activity.startActivity(intent)
        }
    }
}
