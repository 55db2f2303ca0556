/*
 * Gives each ad request an id of its own.
 */
package com.lanmevia.sdk.business.ad

import java.util.UUID

object IdGenerator {
    fun nextId(): String = UUID.randomUUID().toString()
}
