/*
 * Holds one shared LogSink and funnels every level helper into log, which asks the sink's
 * isLoggable and then calls dispatch, which writes through logDirect so the sink does not gate a
 * second time. The sink field is the only state. setSink must run before logging, because until
 * then isLoggable returns false and dispatch does nothing, so earlier events are dropped.
 */
package com.lanmevia.sdk.common.logger

/**
 * SDK-wide logger.
 *
 * Routes all log events through the supplied [LogSink], which determines
 * where messages land.  Without a sink nothing is logged.
 *
 * Use [setSink] to wire a sink (e.g. [AndroidLogSink] on Android).
 *
 * The lambda overloads evaluate their message before the loggable check.
 *
 * ```kotlin
 * Logger2.error("auth failed", throwable)
 * Logger2.error(throwable) { "auth failed" }
 * Logger2.debug { "slow debug info" }
 * ```
 */
object Logger2 {

    /**
     * Read on every call, so a later setSink sends all following events to the new sink.
     */
    private var sink: LogSink? = null

    fun setSink(sink: LogSink) {
        this.sink = sink
    }

    /**
     * Skips the isLoggable gate, so callers that use it directly get every event written.
     */
    fun dispatch(priority: LogPriority, tag: String?, tr: Throwable?, message: String?) {
        sink?.logDirect(priority, tag, tr, message)
    }

    /**
     * A null sink yields false, so before setSink TaggedLogger's lambda debug also never runs its
     * block.
     */
    fun isLoggable(priority: LogPriority, tag: String?): Boolean =
        sink?.isLoggable(priority, tag) ?: false

    /**
     * Filtering happens once here, and dispatch then writes without asking the sink again.
     */
    fun log(priority: LogPriority, tag: String? = null, tr: Throwable? = null, message: String) {
        if (isLoggable(priority, tag)) {
            dispatch(priority, tag, tr, message)
        }
    }

    fun debug(message: String, throwable: Throwable? = null, tag: String? = null) =
        log(LogPriority.DEBUG, tag, throwable, message)

    fun debug(throwable: Throwable? = null, tag: String? = null, messageBlock: () -> String) =
        log(LogPriority.DEBUG, tag, throwable, messageBlock())

    fun error(message: String, throwable: Throwable? = null, tag: String? = null) =
        log(LogPriority.ERROR, tag, throwable, message)

    fun error(throwable: Throwable? = null, tag: String? = null, messageBlock: () -> String) =
        log(LogPriority.ERROR, tag, throwable, messageBlock())

    fun info(message: String, throwable: Throwable? = null, tag: String? = null) =
        log(LogPriority.INFO, tag, throwable, message)

    fun info(throwable: Throwable? = null, tag: String? = null, messageBlock: () -> String) =
        log(LogPriority.INFO, tag, throwable, messageBlock())

    fun verbose(message: String, throwable: Throwable? = null, tag: String? = null) =
        log(LogPriority.VERBOSE, tag, throwable, message)

    fun verbose(throwable: Throwable? = null, tag: String? = null, messageBlock: () -> String) =
        log(LogPriority.VERBOSE, tag, throwable, messageBlock())

    fun warning(message: String, throwable: Throwable? = null, tag: String? = null) =
        log(LogPriority.WARNING, tag, throwable, message)

    fun warning(throwable: Throwable? = null, tag: String? = null, messageBlock: () -> String) =
        log(LogPriority.WARNING, tag, throwable, messageBlock())

    /**
     * ASSERT is the priority that AndroidLogSink sends to Log.wtf in debug mode.
     */
    fun wtf(message: String, throwable: Throwable? = null, tag: String? = null) =
        log(LogPriority.ASSERT, tag, throwable, message)

    fun wtf(throwable: Throwable? = null, tag: String? = null, messageBlock: () -> String) =
        log(LogPriority.ASSERT, tag, throwable, messageBlock())
}
