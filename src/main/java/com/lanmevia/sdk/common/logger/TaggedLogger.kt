package com.lanmevia.sdk.common.logger

import kotlin.reflect.KClass

/**
 * A tagged logger instance that forwards to [Logger2].
 *
 * The [tag] is passed as the log tag of every event.  An additional
 * subTag can be supplied per call for narrow sub-scoping; the tag then
 * becomes `"tag,subTag"`.
 *
 * ```kotlin
 * logger.error("auth failed", ex)
 * logger.error(ex) { "auth failed" }
 * logger.debug { "slow debug info" }
 * ```
 *
 * Only the lambda form of [debug] evaluates its message after checking
 * whether DEBUG events are loggable.
 */
class TaggedLogger(val tag: String) {

    /**
     * simpleName is null for anonymous objects, which gives an empty tag.
     */
    constructor(clazz: KClass<*>) : this(clazz.simpleName ?: "")

    /**
     * Tag "Net" with subTag "dns" gives "Net,dns". A null subTag leaves the tag unchanged.
     */
    fun qualifyTag(subTag: String?) = if (subTag != null) "$tag,$subTag" else tag

    fun error(message: String, throwable: Throwable? = null, subTag: String? = null) {
        Logger2.log(LogPriority.ERROR, qualifyTag(subTag), throwable, message)
    }

    /**
     * messageBlock runs before Logger2.log checks the priority, so it is evaluated even when the
     * event is dropped.
     */
    fun error(throwable: Throwable? = null, subTag: String? = null, messageBlock: () -> String) {
        Logger2.log(LogPriority.ERROR, qualifyTag(subTag), throwable, messageBlock())
    }

    fun info(message: String, throwable: Throwable? = null, subTag: String? = null) {
        Logger2.log(LogPriority.INFO, qualifyTag(subTag), throwable, message)
    }

    fun info(throwable: Throwable? = null, subTag: String? = null, messageBlock: () -> String) {
        Logger2.log(LogPriority.INFO, qualifyTag(subTag), throwable, messageBlock())
    }

    fun warning(message: String, throwable: Throwable? = null, subTag: String? = null) {
        Logger2.log(LogPriority.WARNING, qualifyTag(subTag), throwable, message)
    }

    fun warning(throwable: Throwable? = null, subTag: String? = null, messageBlock: () -> String) {
        Logger2.log(LogPriority.WARNING, qualifyTag(subTag), throwable, messageBlock())
    }

    fun debug(message: String, throwable: Throwable? = null, subTag: String? = null) {
        Logger2.log(LogPriority.DEBUG, qualifyTag(subTag), throwable, message)
    }

    fun debug(throwable: Throwable? = null, subTag: String? = null, messageBlock: () -> String) {
        // The block runs only if the sink accepts DEBUG for the qualified tag. Otherwise it is never
        // invoked.
        if (Logger2.isLoggable(LogPriority.DEBUG, qualifyTag(subTag))) {
            Logger2.log(LogPriority.DEBUG, qualifyTag(subTag), throwable, messageBlock())
        }
    }
}
