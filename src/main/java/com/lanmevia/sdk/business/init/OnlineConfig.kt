/*
 * Tells listeners that a download of the online config (RemoteConfigManager.fetch) has finished.
 * The listeners get the download's status, 1 when the new values are in place and 0 when it
 * failed, and run on the main thread in the order they were added.
 */
package com.lanmevia.sdk.business.init

import com.lanmevia.sdk.common.executor.TaskExecutor
import java.util.concurrent.CopyOnWriteArrayList

object OnlineConfig {
    private val listeners = CopyOnWriteArrayList<(type: Int) -> Unit>()

    /** [fn] is called after every later download with its status (1 = loaded). */
    fun addListener(fn: (type: Int) -> Unit) {
        listeners.add(fn)
    }

    /** Passes a finished download's [status] to every listener on the main thread. */
    fun dispatch(status: Int) {
        TaskExecutor.post {
            listeners.forEach { it(status) }
        }
    }
}
