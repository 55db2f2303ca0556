/*
 * Tells listeners that a download of the online config (RemoteConfigManager.fetch) has finished.
 * The listeners get the download's status, 1 when the new values are in place and 0 when it
 * failed, and run on the main thread in the order they were added. A listener added after this
 * launch's config has loaded acts on it once, at once.
 */
package com.lanmevia.sdk.business.init

import com.lanmevia.sdk.common.executor.TaskExecutor
import java.util.concurrent.CopyOnWriteArrayList

object OnlineConfig {
    private val listeners = CopyOnWriteArrayList<(status: Int) -> Unit>()

    /** Set on the main thread once a download has loaded in this launch. */
    private var loaded = false

    /** [fn] is called with 1 now if the config has loaded, and after every later download with its status. */
    fun addListener(fn: (status: Int) -> Unit) {
        listeners.add(fn)
        if (loaded) fn(1)
    }

    /** Passes a finished download's [status] to every listener on the main thread. */
    fun dispatch(status: Int) {
        TaskExecutor.post {
            if (status == 1) loaded = true
            listeners.forEach { it(status) }
        }
    }
}
