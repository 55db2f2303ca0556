/*
 * The push channel of the app event path, which the older backend reads: every typed event.
 */
package com.lanmevia.sdk.business.push

class LegacyPushChannel : PushChannel(RlogReporter.APP_EVENT_PATH, PushEventType.entries.toSet())
