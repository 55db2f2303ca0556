package com.lanmevia.sdk.common.http

import kotlinx.atomicfu.atomic

/**
 * One HTTP request for [HttpClient].
 *
 * @param method     "GET" or "POST"
 * @param url        full URL; GET parameters are appended to it
 * @param retryTimes most resends after failures, used while [retry] is set
 * @param timeoutMs  connect and read timeout each
 * @param taskId     caller's task id, shown in the client's log lines
 */
class HttpRequest(
    val method: String,
    val url: String,
    var retryTimes: Int = DEFAULT_RETRY_TIMES,
    val timeoutMs: Int = DEFAULT_TIMEOUT_MS,
    val taskId: Int = 0,
) {
    /**
     * Set to have a failure resent when the check passed to [HttpClient.send] accepts it, at most
     * [retryTimes] times. Off by default.
     */
    val retry = atomic(false)

    /** Parameters in insertion order: the query of a GET, the body of a POST. */
    internal val params = LinkedHashMap<String, Any?>()

    /** Adds [params]; a key given again replaces its earlier value. */
    fun addParams(params: Map<String, Any?>) {
        this.params.putAll(params)
    }

    override fun toString(): String = "$method $url"

    private companion object {
        const val DEFAULT_RETRY_TIMES = 3
        const val DEFAULT_TIMEOUT_MS = 15_000
    }
}
