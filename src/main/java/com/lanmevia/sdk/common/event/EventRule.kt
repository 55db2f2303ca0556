package com.lanmevia.sdk.common.event

/**
 * How one event is handled: the handler for event [id] with data of type [A], giving [R], and the
 * states that must have happened before it runs. An event that arrives earlier waits in the bus.
 *
 * @param stateAbove when set, a result posted for [id] with a status above it makes [id] a state
 * that other rules can depend on (Init and Login pass 0, so a success marks them).
 */
abstract class EventRule<A, R>(
    val id: Int,
    private val handler: (Int, A, EventHandlerContext) -> R,
    val stateAbove: Int? = null,
) {
    var states: IntArray = IntArray(0)
        private set

    /** The states that must have happened before this rule runs. */
    fun dependsOn(vararg ids: Int) = apply { states = ids }

    @Suppress("UNCHECKED_CAST")
    internal open fun handle(data: Any?, ctx: EventHandlerContext) {
        handler(id, data as A, ctx)
    }

    /** Called when a result is posted for [id]. */
    internal open fun onResult(status: Int) {}
}

/** A plain rule: the handler runs once the states it depends on have happened. */
open class EventBinding<A, R>(
    id: Int,
    handler: (Int, A, EventHandlerContext) -> R,
    stateAbove: Int? = null,
) : EventRule<A, R>(id, handler, stateAbove)

/**
 * A rule with a hook around each request: [hook] gets (id, true) before the handler runs and
 * (id, false) when the request's result is posted.
 */
class HookEventRule<A, R>(
    id: Int,
    handler: (Int, A, EventHandlerContext) -> R,
    private val hook: (Int, Boolean) -> Unit,
    stateAbove: Int? = null,
) : EventBinding<A, R>(id, handler, stateAbove) {
    override fun handle(data: Any?, ctx: EventHandlerContext) {
        hook(id, true)
        super.handle(data, ctx)
    }

    override fun onResult(status: Int) {
        hook(id, false)
    }
}

/** What a handler gets beside its event: the bus and the callback registry. */
class EventHandlerContext(val bus: EventBus, val callbacks: CallbackRegistry)
