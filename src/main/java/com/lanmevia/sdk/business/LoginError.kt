package com.lanmevia.sdk.business

import com.lanmevia.sdk.common.event.EventBus

/**
 * The error codes of results, by ordinal: a result posted on the EventBus carries one, and the
 * sender's callback gets its name as the message.
 */
enum class LoginError(val message: String) {
    Success("success"),
    Fail("failed"),
    Unknown("unknown error"),
    NotReady("not ready"),
    Timeout("timed out"),
    LoginFail("login failed"),
    LoginCancel("login cancelled"),
    LoginNoSupport("login type not supported"),
    LinkTypeInValid("link type invalid"),
    ChargeNotItemRestored("no purchase to restore"),
    AdFail("ad failed"),
    AdRewardFail("ad closed without reward"),
    AdNotSupport("ad not supported"),
    AdAppOpenStop("app open ad stopped"),
}

/** A failure that carries its [LoginError]. */
class LoginException(val error: LoginError) : Exception(error.message)

object ErrorMessages {
    /** The text shown to the player for [error]. */
    fun message(error: LoginError): String = error.message
}

/** The code alone, as text, where a callback takes a message. */
fun LoginError.codeOnly(): String = ordinal.toString()

/** The name of [error] in results and reports. */
fun resultName(error: LoginError): String = error.name

/**
 * Hook of the login, link and unlink rules: while one of them runs, the CanLogout state is cleared,
 * so logout and account switch wait until its result is posted.
 */
fun eventHookCanNotLogout(id: Int, running: Boolean) {
    if (running) {
        EventBus.subscribeEvents(BusinessEvent.CanLogout.ordinal)
    } else {
        EventBus.dispatch(intArrayOf(BusinessEvent.CanLogout.ordinal))
    }
}
