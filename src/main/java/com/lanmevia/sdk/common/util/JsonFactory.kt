package com.lanmevia.sdk.common.util

import kotlinx.serialization.json.Json
import kotlin.random.Random

/**
 * The SDK's [Json] configuration, and small text helpers used to build keys and names.
 */
object JsonFactory {
    private const val RANDOM_CHARS =
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

    // Server and stored JSON may carry keys the SDK's classes do not declare.
    private val json = Json { ignoreUnknownKeys = true }

    /** The shared instance; Json is immutable, so every caller may keep and reuse it. */
    fun create(): Json = json

    /** [length] random letters and digits. */
    fun randomString(length: Int): String =
        (1..length).map { RANDOM_CHARS[Random.nextInt(RANDOM_CHARS.length)] }.joinToString("")

    /**
     * A domain name in key form: surrounding blanks removed and lower case, e.g. " Api.X.com"
     * gives "api.x.com".
     */
    fun toKey(domain: String): String = domain.trim().lowercase()
}
