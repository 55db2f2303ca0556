package com.lanmevia.sdk.common

import com.lanmevia.sdk.common.logger.Logger2
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

/**
 * Reports SDK problems to the log and turns result and state codes into text.
 *
 * While [pushRuntimeLogEnabled] is set, every log line passed to [record] is kept (the last
 * [MAX_RECORDED_LINES]), and the next report carries those lines with it; a report takes the
 * lines it carries, so each line goes out at most once.
 */
object ErrorReporter {
    private const val MAX_RECORDED_LINES = 50

    /** Set from the remote config "enable_push_runtime_log". */
    val pushRuntimeLogEnabled: AtomicBoolean = atomic(false)

    /** Makes DEBUG and VERBOSE lines loggable outside debug mode. */
    val verboseEnabled: AtomicBoolean = atomic(false)

    private val resultNameMapper: AtomicRef<((Int) -> String)?> = atomic(null)
    private val stateNameMapper: AtomicRef<((Int) -> String?)?> = atomic(null)

    private val recorded = ArrayDeque<String>()

    fun setResultNameMapper(mapper: (Int) -> String) {
        resultNameMapper.value = mapper
    }

    fun setStateNameMapper(mapper: (Int) -> String?) {
        stateNameMapper.value = mapper
    }

    /** The message for result code [code]; the number itself while no mapper is set. */
    fun messageFor(code: Int): String = resultNameMapper.value?.invoke(code) ?: code.toString()

    /** The name of state (event) code [code]; the number itself when the mapper has none. */
    fun stateName(code: Int): String = stateNameMapper.value?.invoke(code) ?: code.toString()

    /** Keeps one formatted log line while [pushRuntimeLogEnabled] is set. */
    fun record(line: String) {
        if (!pushRuntimeLogEnabled.value) return
        synchronized(recorded) {
            if (recorded.size == MAX_RECORDED_LINES) recorded.removeFirst()
            recorded.addLast(line)
        }
    }

    fun report(throwable: Throwable) {
        val lines = takeRecorded()
        Logger2.error(throwable) { "report$lines" }
    }

    fun report(event: ReportEvent) {
        val lines = takeRecorded()
        Logger2.error("report ${event.name}${event.detail?.let { ": $it" } ?: ""}$lines")
    }

    /** The recorded lines as text to append to a report ("" when none), emptying the record. */
    private fun takeRecorded(): String {
        // Taken before logging: the report's own line is recorded again by the log sink.
        val lines = synchronized(recorded) {
            recorded.toList().also { recorded.clear() }
        }
        return if (lines.isEmpty()) "" else lines.joinToString("\n", prefix = "\nrecent log:\n")
    }
}
