package com.lanmevia.sdk.common.event

import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.executor.TaskExecutor

/**
 * The SDK's event bus. Events are numbered (BusinessEvent ordinals). The game sends an event with
 * data and an optional result callback; the rule that a registered module gives for that number
 * handles it once every state the rule depends on has happened, and until then the event waits.
 * The handler posts the result on the same number (status, error code, data), which reaches the
 * sender's callback as (status, message for that error, data). An event posted as done becomes a
 * state that others wait on, until [subscribeEvents] clears it again. Numbers from
 * [FIRST_CALLBACK_ID] up are callback ids of [callbacks]. Everything runs on the main thread.
 */
object EventBus : EventQueue {
    const val FIRST_CALLBACK_ID = 1 shl 16

    private class Request(val id: Int, val data: Any?, val callback: ((Int, String, Any?) -> Unit)?)

    private val registry = CallbackRegistry(FIRST_CALLBACK_ID)
    private val context = EventHandlerContext(this, registry)
    private val rules = HashMap<Int, EventRule<*, *>>()
    private val states = HashSet<Int>()
    private val waiting = ArrayList<Request>()
    /** Per event, the callbacks of the requests being handled, oldest first. */
    private val inFlight = HashMap<Int, ArrayDeque<((Int, String, Any?) -> Unit)?>>()

    fun callbacks(): CallbackRegistry = registry

    override fun register(module: EventModule) {
        TaskExecutor.post {
            module.registerEvents(this)
            module.getEventBindings().forEach { rules[it.id] = it }
            pump()
        }
    }

    /** Sends event [id] with [data] and no callback. */
    fun send(id: Int, data: Any? = null) {
        post(id, data)
    }

    /** Sends event [id]; [done] makes it a state at once. */
    fun send(id: Int, data: Any?, done: Boolean) {
        post(id, data, done)
    }

    /** Sends event [id] with [data]; its result reaches [callback]. */
    @Suppress("UNCHECKED_CAST")
    fun <T> send(id: Int, data: Any?, callback: (Int, String, T) -> Unit) {
        TaskExecutor.post {
            enqueue(Request(id, data, callback as (Int, String, Any?) -> Unit))
        }
    }

    /** Sends event [id] with no data; its result reaches [callback]. */
    fun send(id: Int, callback: (Int, String, Any?) -> Unit) {
        send<Any?>(id, null, callback)
    }

    /**
     * Posts [data] to callback id [id], or sends event [id] with it. With [done] a callback is
     * removed after this call and an event becomes a state.
     */
    fun post(id: Int, data: Any? = null, done: Boolean = false) {
        TaskExecutor.post {
            if (registry.contains(id)) {
                registry.deliver(id, data, done, context)
            } else {
                if (done) setState(id)
                enqueue(Request(id, data, null))
            }
        }
    }

    /** Posts the result of event [id]: its oldest request being handled gets it. */
    fun post(id: Int, status: Int, error: Int, data: Any? = null) {
        TaskExecutor.post {
            val rule = rules[id]
            val callback = inFlight[id]?.removeFirstOrNull()
            rule?.onResult(status)
            if (rule?.stateAbove != null && status > rule.stateAbove) setState(id)
            callback?.invoke(status, ErrorReporter.messageFor(error), data)
        }
    }

    /** Marks events [ids] as states that happened. */
    fun dispatch(ids: IntArray) {
        TaskExecutor.post {
            ids.forEach { states.add(it) }
            pump()
        }
    }

    /** Clears the states [ids], so rules that depend on them wait for them again. */
    fun subscribeEvents(vararg ids: Int) {
        TaskExecutor.post {
            ids.forEach { states.remove(it) }
        }
    }

    private fun setState(id: Int) {
        states.add(id)
        pump()
    }

    private fun enqueue(request: Request) {
        waiting.add(request)
        pump()
    }

    private fun pump() {
        while (true) {
            val request = waiting.firstOrNull { ready(it.id) } ?: return
            waiting.remove(request)
            handle(request)
        }
    }

    private fun ready(id: Int): Boolean {
        val rule = rules[id] ?: return false
        return rule.states.all { it in states }
    }

    private fun handle(request: Request) {
        val queue = inFlight.getOrPut(request.id) { ArrayDeque() }
        queue.addLast(request.callback)
        try {
            rules[request.id]!!.handle(request.data, context)
        } catch (e: Throwable) {
            queue.remove(request.callback)
            ErrorReporter.report(e)
        }
    }
}
