package com.lanmevia.sdk.common.http

import com.lanmevia.sdk.common.NetworkConfig
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

/**
 * Domain provider with an optional, swappable region prefix.
 *
 * Unlike [RedirectableDomain], the initial region is supplied by the caller
 * and the provider does **not** persist region overrides.
 *
 * The region prefix is held in an [AtomicRef] so [setRegion] can replace it
 * atomically.
 *
 * @param domain         atomic base domain (without region prefix)
 * @param initialRegion  initial region prefix
 */
internal class FixedDomain(
    val domain: AtomicRef<String>,
    initialRegion: String?,
) : DomainProvider {

    /**
     * Starts from the caller's value. Nothing is read from or written to storage.
     */
    val region = atomic(initialRegion)

    override fun setRegion(region: String) {
        this.region.value = region
    }

    /**
     * A null or empty region means no prefix. Otherwise the host is "{region}-{domain}", as in
     * RedirectableDomain.
     */
    override fun buildUrl(path: String): String {
        val value = region.value
        return if (value.isNullOrEmpty()) "${NetworkConfig.scheme()}://${domain.value}$path"
        else "${NetworkConfig.scheme()}://$value-${domain.value}$path"
    }
}
