/*
 * Holds one platform's current pad and runs at most one load at a time. loadPad sets loading and
 * calls the subclass's fetchPad. Both the fetch result and an optional 15-second timeout go
 * through one callback, so only the first of them is applied. That result is written on the task
 * executor, which clears loading and replaces pad. bindPad clears pad before attachPad hands a pad
 * to a slot.
 */
package com.lanmevia.sdk.business.ad

import com.lanmevia.sdk.business.SdkRuntime
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.common.logger.Logger2
import kotlinx.atomicfu.atomic
import kotlin.time.Duration.Companion.seconds

abstract class AdPlatform {
    var loading: Boolean = false
    open var pad: AdPad? = null
    var available: Boolean = false

    abstract val name: String
    abstract val union: String
    open fun onBind(pad: AdPad, position: Slot) {}
    override fun toString(): String {
        return "name=$name,union=$union"
    }

    open val isReady: Boolean get() = available

    abstract fun fetchPad(callback: (AdPad?, Throwable?) -> Unit)
    abstract fun attachPad(result: AdPad, slot: Slot)
    fun bindPad(pad: AdPad, position: Slot) {
        this.pad = null
        attachPad(pad, position)
    }

    /**
     * Joins device id, faid, oaid and current user id with "^", using empty strings for missing
     * values. For example, with a null faid this gives "d1^^o1^u9".
     */
    fun buildCacheKey(): String {
        val parts = mutableListOf<String>()
        SdkRuntime.deviceInfo.let {
            parts.add(it.did)
            parts.add(it.faid ?: "")
            parts.add(it.oaid ?: "")
        }
        parts.add(SdkRuntime.loginManager.getUid() ?: "")
        return parts.joinToString("^")
    }

    fun collectPads(now: Long, list: MutableList<AdPad>) {

        if (pad?.isValid(now)==true){
            list.add(pad!!)
        }
    }
    fun loadPad(now: Long) {
        if (pad?.isCheckValid(now)==true){
            return
        }
        // A second call while a fetch is running returns here, and loading stays set until the
        // posted result clears it.
        if (loading) {
            return
        }
        loading = true
        Logger2.debug {
            "load banner start,$name"
        }
        val answered = atomic(false)
        val callback: (AdPad?, Throwable?) -> Unit = { info, throwable ->
            if (answered.compareAndSet(expect = false, update = true)) {
                //只处理首次回调（加载结果或超时）
                if (throwable != null) {
                    Logger2.error {
                        "load banner fail,$name,$throwable"
                    }
                } else {
                    Logger2.debug {
                        "load banner success,$name,ecpm=${info!!.ecpm},network=${info.network}"
                    }
                }
                // State is changed only on the task executor, whichever thread delivered the
                // callback.
                TaskExecutor.post {
                    this.loading = false
                    this.pad = info
                }
            }
        }
        //兜底的超时时间
        if (isReady) {
            TaskExecutor.runDelayed(15.seconds) {
                // A timeout that wins passes a null pad, so the posted update leaves pad null.
                callback.invoke(null, Exception("timeout"))
            }
        }
        fetchPad(callback)
    }

}
