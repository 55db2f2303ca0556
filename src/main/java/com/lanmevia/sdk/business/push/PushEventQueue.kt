/*
 * Persists events as table rows and sends each one by HTTP GET, deleting the row after a
 * successful response. A new event is stored first and sent from the insert callback. When a send
 * fails, control passes to RetryExecutor, whose retry() resends either the remembered pendingRow
 * or the first stored row. pendingRow links a retried row to its send, and it is cleared only when
 * that send succeeds.
 */
package com.lanmevia.sdk.business.push

import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.executor.RetryExecutor
import com.lanmevia.sdk.common.executor.TaskQueue
import com.lanmevia.sdk.common.http.HttpClient
import com.lanmevia.sdk.common.http.HttpRequest
import com.lanmevia.sdk.common.http.httpRetryCheckErrorStatus
import com.lanmevia.sdk.common.logger.Logger2
import kotlinx.atomicfu.atomic
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * 上报事件队列：每行 {id, path, data} 先落盘，再以 HTTP GET 发送，成功后删除该行；
 * 失败由 RetryExecutor 调度 retry() 重发。
 *
 * @param tbl 队列/表名（sdk_log / app_log，见 Companion）。
 */
class PushEventQueue(
    val tbl:String,
    workQueue:TaskQueue,
) {
    companion object {
        const val SDK_LOG_TABLE = "sdk_log"
        const val APP_LOG_TABLE = "app_log"
    }

    val storage = StorageProvider.createTable(tbl)
    /**
     * The executor is built with a five-second duration and calls retry when it runs. flush() only
     * asks it to schedule a run.
     */
    val executor = RetryExecutor(5.toDuration(DurationUnit.SECONDS), workQueue, ::retry)

    class QueuedEvent(row:Map<String,Any?>) {
        val rowId = row["id"]
        val path = row["path"]?.toString() ?: ""
        // A missing path or data value becomes an empty string, while a missing id stays null.
        val data = row["data"]?.toString() ?: ""
        override fun toString() = "${rowId},${path},${data}"
    }
    val pendingRow = atomic<QueuedEvent?>(null)

    fun flush() {
        executor.schedule()
    }

    fun enqueue(path: String, data: String) {
        // Blocked events are dropped before storage, so they are never sent later either.
        if (SdkRuntime.isHostSuffixEmpty()) {
            return
        }
        insertRow(path,data, null)
    }

    fun insertRow(path: String, data: String, rowId: Any?) {
        // id is the row id handed back by storage. rowId being non-null marks a resend of an
        // existing row rather than a fresh event.
        val sendRow:(id:Any?)->Unit = { id->
            val req = HttpRequest("GET", SdkRuntime.buildBaseUrl(path), 3)
            req.addParams(mutableMapOf("x" to data))
            HttpClient.send(req, { err, _ ->
                if (err!=null) {
                    Logger2.error(tag = "PushEvent") { "request fail,tbl=${tbl},err={$err}" }
                    // Resends and fresh sends request different schedule calls. pendingRow is
                    // kept, so the next retry resends the same row.
                    if (rowId != null) {
                        executor.schedule(2)
                    } else {
                        executor.schedule(true)
                    }
                } else {
                    // On success only a resend clears pendingRow and schedules again, so the next
                    // stored row can be drained. A fresh send leaves the executor alone.
                    val onSent:(Boolean)->Unit = { _->
                        if (rowId != null) {
                            pendingRow.value = null
                            executor.schedule(3)
                        }
                    }
                    // Without a row id there is nothing to delete, so the success path runs
                    // directly.
                    if (id != null) {
                        storage.delete(id, onSent)
                    } else {
                        onSent(true)
                    }
                }
            }, ::httpRetryCheckErrorStatus)
        }
        if (rowId != null) {
            sendRow(rowId)
        } else {
            storage.insert(path,data, sendRow)
        }
    }

    // 重试：有 pendingRow 就重发它；否则 queryFirst 取一行并发送，取不到则 schedule(1)。
    fun retry(): Int? {
        val prev = pendingRow.value
        if (prev!=null) {
            insertRow(prev.path, prev.data, prev.rowId)
            return null
        }

        storage.queryFirst { row ->
            if (row != null) {
                val qe = QueuedEvent(row)
                val id = qe.rowId
                if (id != null) {
                    pendingRow.value = qe
                    insertRow(qe.path, qe.data, id)
                    return@queryFirst 
                }
            }
            // Reached when no row is returned or when the row has no id.
            executor.schedule(1)
        }
        // Always null; the result is carried by later schedule calls instead.
        return null
    }
}
