package com.lanmevia.sdk.common.logger

/**
 * Formats a log line as `[tag]message,throwable=Class#message`.
 *
 * - If [tag] is non-null, it is prepended in square brackets.
 * - If [message] is non-empty, it follows the tag.
 * - If [tr] is present, `,throwable=ClassName#message` is appended.
 * - If there is neither a message nor a throwable, `,throwable` is appended.
 */
internal object LogFormatter {

    fun format(tag: String?, tr: Throwable?, message: String?): String {
        return buildString {
            if (tag != null) {
                append("[$tag]")
            }
            // Only a message or a throwable counts here. A tag alone still gets the suffix, e.g.
            // "[A],throwable".
            var appended = false
            if (!message.isNullOrEmpty()) {
                append(message)
                appended = true
            }
            if (tr != null) {
                appended = true
                // A throwable with a null message renders as "Class#null".
                append(",throwable=${tr::class.simpleName}#${tr.message}")
            }
            if (!appended) {
                append(",throwable")
            }
        }
    }
}
