/*
 * Both handlers pass their work to TransferService and answer their own event id on EventBus:
 * status 1 and Success when the backend answered, status 0 and Fail when it did not. A load also
 * hands the outcome to the game's callback afterwards, through TaskExecutor. The module takes part
 * only through its two bindings; it subscribes to nothing and registers no queue events.
 */
package com.lanmevia.sdk.business.login1

import com.lanmevia.sdk.business.BusinessEvent
import com.lanmevia.sdk.business.LoginError
import com.lanmevia.sdk.common.ErrorReporter
import com.lanmevia.sdk.common.event.EventBinding
import com.lanmevia.sdk.common.event.EventBus
import com.lanmevia.sdk.common.event.EventHandlerContext
import com.lanmevia.sdk.common.event.EventModule
import com.lanmevia.sdk.common.event.EventQueue
import com.lanmevia.sdk.common.event.EventRule
import com.lanmevia.sdk.common.event.EventSpec
import com.lanmevia.sdk.common.executor.TaskExecutor

/**
 * Handles TransferLoad and TransferSave, the game data kept for an account transfer; both wait
 * for Login. TransferLoad comes with the game's callback as its data (Lanmevia_SDK.transferLoad),
 * which gets the saved data; TransferSave answers its sender's callback.
 */
class TransferModule : EventModule {

    /**
     * Waiting for Login matters because TransferService sends the session's uid and token with
     * every request.
     */
    override fun getEventBindings(): List<EventRule<*, *>> = listOf(
        EventBinding(BusinessEvent.TransferLoad.ordinal, ::onTransferLoad).dependsOn(BusinessEvent.Login.ordinal),
        EventBinding(BusinessEvent.TransferSave.ordinal, ::onTransferSave).dependsOn(BusinessEvent.Login.ordinal),
    )

    override fun getSubscriptions(): List<EventSpec<*>> = emptyList()

    override fun registerEvents(queue: EventQueue) {}

    private fun onTransferLoad(id: Int, fn: (Int, String, String) -> Unit, ctx: EventHandlerContext) {
        TransferService.load { data ->
            val error = if (data == null) LoginError.Fail else LoginError.Success
            // A load with no saved data gets "" rather than null, so it still counts as a success
            // with status 1.
            val status = if (data == null) 0 else 1
            EventBus.post(id, status, error.ordinal)
            TaskExecutor.post {
                // The game always gets a string: the saved data, or "" on failure together with
                // status 0.
                fn(status, ErrorReporter.messageFor(error.ordinal), data ?: "")
            }
        }
    }

    private fun onTransferSave(id: Int, data: String, ctx: EventHandlerContext) {
        TransferService.save(data) { saved ->
            if (saved) {
                EventBus.post(id, 1, LoginError.Success.ordinal)
            } else {
                EventBus.post(id, 0, LoginError.Fail.ordinal)
            }
        }
    }
}
