package com.lanmevia.sdk.common.http

import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.common.logger.Logger2
import com.lanmevia.sdk.common.util.JsonUtil
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The SDK's HTTP client, on [HttpURLConnection]. Every request runs on the background executor,
 * and its callback runs there too.
 *
 * A request fails with an error when no response arrives (the exception thrown), or when the
 * status is not 2xx (an IOException "HTTP <status>", passed together with the response).
 */
object HttpClient {
    private const val TAG = "HttpClient"

    /**
     * Sends [request] and calls [callback] with (null, response) on success, or with the error
     * and, if one arrived, the response. While [HttpRequest.retry] is set, a failure that [check]
     * accepts is sent again at once, at most [HttpRequest.retryTimes] times; the callback gets
     * only the last outcome. Without a check nothing is resent.
     */
    fun send(
        request: HttpRequest,
        callback: (Throwable?, HttpResponse?) -> Unit,
        check: ((Throwable, HttpResponse?) -> Boolean)? = null,
    ) {
        TaskExecutor.execute {
            val (error, response) = perform(request, false, check)
            callback(error, response)
        }
    }

    /**
     * Sends [request] with [params] (query of a GET, body of a POST), resending failures that
     * [httpRetryCheckErrorStatus] accepts at most [retryTimes] times. A POST body is form-encoded,
     * or a JSON object when [json] is set. [callback] gets the error, the response and [params].
     */
    fun send(
        request: HttpRequest,
        params: Map<String, Any?>,
        retryTimes: Int,
        json: Boolean = false,
        callback: (Throwable?, HttpResponse?, Map<String, Any?>) -> Unit,
    ) {
        request.addParams(params)
        request.retryTimes = retryTimes
        request.retry.value = retryTimes > 0
        TaskExecutor.execute {
            val (error, response) = perform(request, json, ::httpRetryCheckErrorStatus)
            callback(error, response, params)
        }
    }

    /** Sends a GET to [url]; the outcome is only logged. */
    fun get(url: String) {
        send(HttpRequest("GET", url), { _, _ -> })
    }

    /** Runs [request] on the calling thread, with the resends the retry rule allows. */
    private fun perform(
        request: HttpRequest,
        json: Boolean,
        check: ((Throwable, HttpResponse?) -> Boolean)?,
    ): Pair<Throwable?, HttpResponse?> {
        var resends = 0
        while (true) {
            val result = execute(request, json)
            val error = result.first ?: return result
            Logger2.debug(tag = TAG) {
                "fail,task=${request.taskId},$request,resends=$resends,err=$error"
            }
            val again = request.retry.value && resends < request.retryTimes &&
                check != null && check(error, result.second)
            if (!again) return result
            resends++
        }
    }

    /** One exchange with the server. */
    private fun execute(request: HttpRequest, json: Boolean): Pair<Throwable?, HttpResponse?> {
        val isGet = request.method == "GET"
        val query = formEncode(request.params)
        val url = if (isGet && query.isNotEmpty()) {
            request.url + (if (request.url.contains('?')) "&" else "?") + query
        } else {
            request.url
        }
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = request.method
            connection.connectTimeout = request.timeoutMs
            connection.readTimeout = request.timeoutMs
            if (!isGet) {
                val body = if (json) JsonUtil.toJson(request.params).toString() else query
                connection.doOutput = true
                connection.setRequestProperty(
                    "Content-Type",
                    if (json) "application/json; charset=utf-8"
                    else "application/x-www-form-urlencoded; charset=utf-8",
                )
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // A 4xx/5xx body comes from the error stream, which may be absent.
            val stream = if (status < HttpURLConnection.HTTP_BAD_REQUEST) connection.inputStream
            else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            val response = HttpResponse(status, body)
            if (status in 200..299) null to response else IOException("HTTP $status") to response
        } catch (e: Exception) {
            e to null
        } finally {
            connection?.disconnect()
        }
    }

    /** "k=v&k2=v2", both sides encoded and values as toString(); null values are left out. */
    private fun formEncode(params: Map<String, Any?>): String =
        params.entries.filter { it.value != null }.joinToString("&") { (key, value) ->
            HttpEncoder.encode(key) + "=" + HttpEncoder.encode(value.toString())
        }
}

/**
 * The retry check for [HttpClient.send]: resend when no response arrived because of an I/O
 * failure (no connection, timeout), or when the server answered 5xx. A 4xx is final.
 */
fun httpRetryCheckErrorStatus(error: Throwable, response: HttpResponse?): Boolean =
    if (response != null) response.status >= HttpURLConnection.HTTP_INTERNAL_ERROR
    else error is IOException
