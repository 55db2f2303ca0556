package com.lanmevia.sdk.common.http

import com.lanmevia.sdk.common.LogConfig
import kotlinx.atomicfu.atomic

/**
 * A backend domain whose URLs carry a swappable region prefix.
 */
interface DomainProvider {

    /** Makes later URLs use [region] as their prefix. */
    fun setRegion(region: String)

    /** The full URL of [path] on this domain. */
    fun buildUrl(path: String): String

    companion object {
        /**
         * Built on first use over the configured backend host (LogConfig.hostSuffix), with its
         * region redirect kept in storage under "region_redirect_api".
         */
        private val domain by lazy {
            RedirectableDomain("api", atomic(LogConfig.hostSuffix), null)
        }

        /** The SDK's backend domain. */
        internal fun getDomain(): RedirectableDomain = domain
    }
}
