package com.lanmevia.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** Stands for the game's activity: hands its lifecycle to the SDK as a Unity game's activity does. */
class GameActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lanmevia_SDKAndroid.onCreate(this)
    }

    override fun onResume() {
        super.onResume()
        Lanmevia_SDKAndroid.onResume()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Lanmevia_SDKAndroid.onActivityResult(requestCode, resultCode, data)
    }
}
