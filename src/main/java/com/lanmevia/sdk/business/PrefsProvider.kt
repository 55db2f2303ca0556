package com.lanmevia.sdk.business

import com.lanmevia.sdk.common.storage.KeyValueStore

/**
 * Gives business code the SDK's default [KeyValueStore], the same store as
 * KeyValueStore.getInstance().
 */
object PrefsProvider {
    /** The default store of [stores]; the application context must already be known. */
    fun get(stores: KeyValueStore.Companion): KeyValueStore = stores.getInstance()!!
}
