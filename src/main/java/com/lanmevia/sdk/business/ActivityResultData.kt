package com.lanmevia.sdk.business

import android.content.Intent

/** An activity result the game's activity received, posted to the callback that asked for it. */
class ActivityResultData(val resultCode: Int, val data: Intent?)
