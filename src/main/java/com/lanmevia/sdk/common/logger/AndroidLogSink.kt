package com.lanmevia.sdk.common.logger

import android.util.Log
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.LogConfig
import com.lanmevia.sdk.common.util.DebugUtil

/**
 * [LogSink] that writes to Android Logcat via [android.util.Log].
 *
 * Priorities above `DEBUG` are always loggable; `DEBUG` and `VERBOSE`
 * only in debug mode or when [ErrorReporter.verboseEnabled] is set.
 *
 * Every formatted line is passed to [ErrorReporter].  In debug mode the
 * matching [Log] call (with the throwable) is used; otherwise
 * [Log.println] is called with the priority mapped as `VERBOSE` →
 * `VERBOSE`, `DEBUG` → `DEBUG`, `INFO` → `INFO`, `WARNING` → `WARN`,
 * `ERROR` → `ERROR`, `ASSERT` → `ASSERT`.
 */
class AndroidLogSink : LogSink() {

    /**
     * Compares by enum declaration order, so every priority declared after DEBUG passes.
     */
    override fun isLoggable(priority: LogPriority, tag: String?) =
        DebugUtil.isDebug() || ErrorReporter.verboseEnabled.value
                || priority > LogPriority.DEBUG

    override fun write(priority: LogPriority, tag: String?, tr: Throwable?, message: String?) {
        // Every line uses the single LogConfig.tag. The event's own tag is folded into the message
        // by LogFormatter.
        val fullTag = LogConfig.tag
        val formattedMessage = LogFormatter.format(tag, tr, message)
        // Every line goes to the error reporter, before the Logcat gate below
        ErrorReporter.record(formattedMessage)
        // Nothing reaches Logcat unless ActivityHolder reports ready
        if (!ActivityHolder.isReady()) {
            return
        }
        if (DebugUtil.isDebug()) {
            // In debug mode the full Android log calls are used, throwable included
            when (priority) {
                LogPriority.VERBOSE -> Log.v(fullTag, formattedMessage, tr)
                LogPriority.DEBUG -> Log.d(fullTag, formattedMessage, tr)
                LogPriority.INFO -> Log.i(fullTag, formattedMessage, tr)
                LogPriority.WARNING -> Log.w(fullTag, formattedMessage, tr)
                LogPriority.ERROR -> Log.e(fullTag, formattedMessage, tr)
                LogPriority.ASSERT -> Log.wtf(fullTag, formattedMessage, tr)
            }
        } else {
            // Indexed by LogPriority.ordinal, and an ordinal past the table falls back to
            // Log.INFO. Log.println carries no throwable, so only the formatter's "Class#message"
            // text survives.
            val androidPriority = androidPriorities.getOrElse(priority.ordinal) { Log.INFO }
            Log.println(androidPriority, fullTag, formattedMessage)
        }
    }

    companion object {
        /**
         * The order must match LogPriority's declaration order, VERBOSE through ASSERT, for the
         * ordinal lookup to map correctly.
         */
        private val androidPriorities = arrayOf(
            Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT
        )

        @JvmStatic
        fun init() {
        }
    }
}
