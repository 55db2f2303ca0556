package com.lanmevia.sdk.common.event

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Dynamic callback ids, numbered above every event id. Data posted to an id reaches its callback;
 * a post marked done removes the callback afterwards, so later posts to that id are dropped.
 */
class CallbackRegistry(firstId: Int) {
    private val nextId = AtomicInteger(firstId)
    private val callbacks = ConcurrentHashMap<Int, (Int, Any?, EventHandlerContext) -> Unit>()

    @Suppress("UNCHECKED_CAST")
    fun <T> register(fn: (Int, T, EventHandlerContext) -> Unit): Int {
        val id = nextId.getAndIncrement()
        callbacks[id] = fn as (Int, Any?, EventHandlerContext) -> Unit
        return id
    }

    @JvmName("registerAny")
    fun register(fn: (Int, Any?, EventHandlerContext) -> Unit): Int = register<Any?>(fn)

    fun unregister(id: Int) {
        callbacks.remove(id)
    }

    fun contains(id: Int) = callbacks.containsKey(id)

    internal fun deliver(id: Int, data: Any?, done: Boolean, ctx: EventHandlerContext) {
        val fn = (if (done) callbacks.remove(id) else callbacks[id]) ?: return
        fn(id, data, ctx)
    }
}
