package com.lanmevia.sdk.common.http

import com.lanmevia.sdk.business.PrefsProvider
import com.lanmevia.sdk.common.NetworkConfig
import com.lanmevia.sdk.common.storage.KeyValueStore
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

/**
 * Domain provider with a separate, redirectable region prefix.
 *
 * URL form: `{region}-{baseDomain}`, or just `{baseDomain}` while no region is set.
 *
 * The region prefix is held in an [AtomicRef] so it can be swapped at runtime
 * by [setRegion].
 *
 * A `region_redirect_<name>` entry is persisted in [KeyValueStore] and read
 * back the first time the region prefix is needed.
 *
 * @param name          display name, also used as a key-store suffix
 * @param domain        atomic base domain (without region prefix)
 * @param defaultRegion region prefix used when none is stored
 */
internal class RedirectableDomain(
    val name: String,
    val domain: AtomicRef<String>,
    val defaultRegion: String?,
) : DomainProvider {

    /**
     * Read from the key store once, on first access. A null or empty stored value falls back to
     * defaultRegion.
     */
    val redirect: AtomicRef<String?> by lazy {
        val redirectSign =
            PrefsProvider.get(KeyValueStore.Companion).getString("region_redirect_$name")
                ?.ifEmpty { defaultRegion } ?: defaultRegion
        atomic(redirectSign)
    }

    fun matchesRegion(region: String?): Boolean =
        redirect.value == region

    /**
     * Region "eu", domain "d" and path "/x" give "{scheme}://eu-d/x". A null or empty region drops
     * both the prefix and the hyphen.
     */
    override fun buildUrl(path: String): String {
        val value = redirect.value
        return if (value.isNullOrEmpty()) "${NetworkConfig.scheme()}://${domain.value}$path"
        else "${NetworkConfig.scheme()}://$value-${domain.value}$path"
    }

    /**
     * Swap the active region prefix.  The in-memory AtomicRef is updated
     * first, then the new value is written to the key store.
     */
    override fun setRegion(region: String) {
        // Memory changes before storage, so buildUrl can see the new region before it is
        // persisted. An empty region is stored as "", which a later lazy read turns into
        // defaultRegion.
        redirect.value = region
        PrefsProvider.get(KeyValueStore.Companion).putString("region_redirect_$name", region)
    }
}
