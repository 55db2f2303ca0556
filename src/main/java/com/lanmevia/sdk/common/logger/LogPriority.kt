package com.lanmevia.sdk.common.logger

/**
 * Severity of a log event, lowest first.  [AndroidLogSink] compares priorities by this
 * declaration order and maps them to Android's levels by ordinal, so the order must not change.
 */
enum class LogPriority {
    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    ASSERT,
}
