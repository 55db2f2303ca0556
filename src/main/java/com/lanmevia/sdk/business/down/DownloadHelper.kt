/*
 * Downloads the online config when the game's activity is created, so init and the A/B settings
 * find this launch's values. One download runs at a time: a start while one runs leaves it to
 * finish, and its status reaches OnlineConfig's listeners.
 */
package com.lanmevia.sdk.business.down

import com.lanmevia.sdk.business.init.OnlineConfig
import com.lanmevia.sdk.business.init.RemoteConfigManager
import com.lanmevia.sdk.common.logger.Logger2
import kotlinx.atomicfu.atomic

object DownloadHelper {
    private val running = atomic(false)

    /** Starts a download of the online config unless one is running. */
    fun start() {
        if (!running.compareAndSet(false, true)) return
        RemoteConfigManager.fetch { status ->
            Logger2.debug { "DownloadHelper online config, status=$status" }
            running.value = false
            OnlineConfig.dispatch(status)
        }
    }
}
