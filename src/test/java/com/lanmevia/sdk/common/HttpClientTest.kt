/*
 * Runs HttpClient against a local JDK HttpServer. The server answers each hit with the next status
 * in statuses, or 200 once the list is used up, always with body "42", and it counts the hits.
 * This shows that httpRetryCheckErrorStatus resends only server errors and missing responses, and
 * that only requests marked for retry are resent. send() blocks until the client's callback
 * delivers the error and response.
 */
package com.lanmevia.sdk.common

import com.lanmevia.sdk.common.http.HttpClient
import com.lanmevia.sdk.common.http.HttpRequest
import com.lanmevia.sdk.common.http.HttpResponse
import com.lanmevia.sdk.common.http.httpRetryCheckErrorStatus
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    /**
     * Counts hits across every send in a test and is never reset, so it also indexes into
     * statuses.
     */
    private val hits = AtomicInteger()
    /**
     * Set by each test before its first send.
     */
    private var statuses = listOf<Int>()
    /**
     * Port 0 lets the system pick a free port. The real one is read back for url.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/t") { exchange ->
            val status = statuses.getOrElse(hits.getAndIncrement()) { 200 }
            val body = "42".toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/t"

    @After
    fun tearDown() = server.stop(0)

    private fun send(retry: Boolean): Pair<Throwable?, HttpResponse?> {
        val result = LinkedBlockingQueue<Pair<Throwable?, HttpResponse?>>()
        val request = HttpRequest(method = "GET", url = url).also { it.retry.value = retry }
        // httpRetryCheckErrorStatus is passed in as the rule that decides whether a failed try is
        // resent.
        HttpClient.send(request, { err, response -> result.put(err to response) }, ::httpRetryCheckErrorStatus)
        // A null from poll after 20 seconds fails the test at the !! instead of hanging it.
        return result.poll(20, TimeUnit.SECONDS)!!
    }

    @Test
    fun retryDecisionResendsServerErrorsAndNoResponseOnly() {
        // A 503 response is retried and a 404 is not. With no response, an IOException is retried
        // and other exceptions are not.
        assertTrue(httpRetryCheckErrorStatus(IOException("HTTP 503"), HttpResponse(503, "")))
        assertFalse(httpRetryCheckErrorStatus(IOException("HTTP 404"), HttpResponse(404, "")))
        assertTrue(httpRetryCheckErrorStatus(IOException("refused"), null))
        assertFalse(httpRetryCheckErrorStatus(IllegalStateException(), null))
    }

    @Test
    fun markedRequestIsResentAfterServerErrorsUntilItSucceeds() {
        statuses = listOf(503, 500)
        val (err, response) = send(retry = true)
        assertNull(err)
        assertEquals("42", response!!.body)
        // The 503 and 500 are resent. The third hit gets the default 200, so there are 3 hits.
        assertEquals(3, hits.get())
    }

    @Test
    fun clientErrorAndUnmarkedRequestAreNotResent() {
        statuses = listOf(404)
        assertEquals(404, send(retry = true).second!!.status)
        // The 404 comes back after one hit, even though retry is set.
        assertEquals(1, hits.get())

        statuses = listOf(404, 503)
        // hits is already 1, so this send reads statuses[1], which is 503. With retry off it is
        // returned as is, after hit 2.
        assertEquals(503, send(retry = false).second!!.status)
        assertEquals(2, hits.get())
    }
}
