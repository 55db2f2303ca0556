/*
 * Exercises the EventBus on Robolectric's paused main looper. An event sent before its handler is
 * registered, or before the states it depends on exist, waits. A successful result becomes a state
 * that dependents need, until subscribeEvents clears it. A failed result makes no state. A hook
 * sees an event begin and end. A callback id gets every post until one is marked done. idle() runs
 * the queued work so that assertions see what was delivered.
 */
package com.lanmevia.sdk.common

import android.os.Looper
import com.lanmevia.sdk.common.event.EventBinding
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.event.EventHandlerContext
import com.lanmevia.sdk.common.event.EventModule
import com.lanmevia.sdk.common.event.EventQueue
import com.lanmevia.sdk.common.event.EventRule
import com.lanmevia.sdk.common.event.EventSpec
import com.lanmevia.sdk.common.event.HookEventRule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The bus is one object for the whole run: each test uses event ids of its own. */
@RunWith(RobolectricTestRunner::class)
class EventBusTest {
    private val seen = mutableListOf<String>()

    /**
     * Runs every task queued on the paused main looper. Without it, nothing sent or posted has
     * been handled yet.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A module with only bindings, no subscriptions and nothing to register on the queue.
     */
    private fun module(vararg rules: EventRule<*, *>) = object : EventModule {
        override fun getEventBindings(): List<EventRule<*, *>> = rules.toList()
        override fun getSubscriptions(): List<EventSpec<*>> = emptyList()
        override fun registerEvents(queue: EventQueue) {}
    }

    @Test
    fun eventWaitsForItsStatesThenItsResultReachesTheSender() {
        // Maps result code 7 to "message 7", which the sender's callback then receives as its
        // message.
        ErrorReporter.setResultNameMapper { "message $it" }
        // Posts the result for its own event id: status 1, code 7, data "hi!".
        val handle = { id: Int, data: String, _: EventHandlerContext ->
            seen += "handled $data"
            EventBus.post(id, 1, 7, "$data!")
        }
        // Sent before any module is registered and before the states it depends on.
        EventBus.send(100, "hi") { status: Int, message: String, data: String -> seen += "$status,$message,$data" }
        // The handler runs only once both states 101 and 102 exist. Event 100, sent before this,
        // waits.
        EventBus.register(module(EventBinding(100, handle).dependsOn(101, 102)))
        EventBus.post(101, null, true)
        idle()
        // 101 is set but 102 is still missing, so the handler has not run.
        assertEquals(emptyList<String>(), seen)

        // Supplies the last missing state, 102. The waiting event 100 is then handled, and its
        // result goes back to the sender.
        EventBus.dispatch(intArrayOf(102))
        idle()
        assertEquals(listOf("handled hi", "1,message 7,hi!"), seen)
    }

    @Test
    fun successfulResultMakesAStateUntilItIsCleared() {
        EventBus.register(module(
            EventBinding(110, { id: Int, _: Any?, _: EventHandlerContext -> EventBus.post(id, 1, 0) }, 0),
            EventBinding(111, { _: Int, data: Any?, _: EventHandlerContext -> seen += "after $data" }).dependsOn(110),
        ))
        // Sent first, but it waits until 110 has a successful result.
        EventBus.send(111, "a")
        EventBus.send(110)
        idle()
        assertEquals(listOf("after a"), seen)

        // Clears the state that 110's success made, so the next 111 waits again.
        EventBus.subscribeEvents(110)
        EventBus.send(111, "b")
        idle()
        assertEquals(listOf("after a"), seen)
        // Sending 110 again rebuilds the state and frees "b".
        EventBus.send(110)
        idle()
        assertEquals(listOf("after a", "after b"), seen)
    }

    @Test
    fun failedResultMakesNoStateAndTheHookSeesBothEnds() {
        EventBus.register(module(
            HookEventRule(120, { id: Int, _: Any?, _: EventHandlerContext -> EventBus.post(id, 0, 1) },
                { id: Int, begin: Boolean -> seen += "hook $id $begin" }, 0),
            EventBinding(121, { _: Int, _: Any?, _: EventHandlerContext -> seen += "after" }).dependsOn(120),
        ))
        // Never runs, because 120 fails and so never makes the state it needs.
        EventBus.send(121)
        EventBus.send(120) { status, _, _ -> seen += "result $status" }
        idle()
        // Both hook calls come before the sender's result callback.
        assertEquals(listOf("hook 120 true", "hook 120 false", "result 0"), seen)
    }

    @Test
    fun callbackIdGetsEachPostUntilDone() {
        // register returns a fresh id whose handler gets every post to it.
        val id = EventBus.callbacks().register { _: Int, data: String, _: EventHandlerContext -> seen += data }
        EventBus.post(id, "a")
        // The third argument marks this post as the last. It is still delivered, but "c" after it
        // is not.
        EventBus.post(id, "b", true)
        EventBus.post(id, "c")
        idle()
        assertEquals(listOf("a", "b"), seen)
    }
}
