package com.lanmevia.sdk.common.event

/**
 * A part of the SDK that handles events. [EventQueue.register] asks it for its rules and lets it
 * register the modules it owns.
 */
interface EventModule {
    /** The rules of the events this module handles. */
    fun getEventBindings(): List<EventRule<*, *>>

    /** The events this module sends on its own. */
    fun getSubscriptions(): List<EventSpec<*>>

    /** Called once when the module is registered, so it can register the modules it owns. */
    fun registerEvents(queue: EventQueue)
}

/** Takes event modules; [EventBus] is the one queue. */
interface EventQueue {
    fun register(module: EventModule)
}

/** An event that a module sends on its own, with data of type [T]. */
interface EventSpec<T>
