package com.lanmevia.sdk.common

/**
 * A problem reported to [ErrorReporter] without an exception: a short [name] such as
 * "install_ref_disconnected" and an optional [detail] text.
 */
data class ReportEvent(val name: String, val detail: String? = null)
