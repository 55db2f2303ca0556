package com.lanmevia.sdk.common.logger

/**
 * Abstract log destination.  Subclass to route log events to a custom
 * back-end.
 */
abstract class LogSink {

    /**
     * Dispatch a log event if [isLoggable] returns true.
     */
    fun log(
        priority: LogPriority,
        tag: String?,
        tr: Throwable?,
        message: String?,
    ) {
        // This is the sink's own filter. Events it rejects never reach write.
        if (isLoggable(priority, tag)) {
            write(priority, tag, tr, message)
        }
    }

    /**
     * Write the log event without the [isLoggable] gate.  Used by
     * [Logger2.dispatch].
     */
    fun logDirect(
        priority: LogPriority,
        tag: String?,
        tr: Throwable?,
        message: String?,
    ) {
        // Skips isLoggable because Logger2.log has already checked it, so the filter runs once per
        // event.
        write(priority, tag, tr, message)
    }

    /**
     * Override to filter log events based on priority and tag.
     *
     * @param priority the severity level of the log entry
     * @param tag the optional tag associated with the log entry
     * @return true if this sink wants the event
     */
    open fun isLoggable(priority: LogPriority, tag: String?): Boolean = true

    /**
     * Override to handle a log event.
     *
     * @param priority the severity level of the log entry
     * @param tag the optional tag associated with the log entry
     * @param tr the optional throwable associated with the log entry
     * @param message the message associated with the log entry
     */
    abstract fun write(priority: LogPriority, tag: String?, tr: Throwable?, message: String?)
}
