/*
 * The push channel of the SDK's event path: every typed event.
 */
package com.lanmevia.sdk.business.push

class DefaultPushChannel : PushChannel(RlogReporter.EVENT_PATH, PushEventType.entries.toSet())
