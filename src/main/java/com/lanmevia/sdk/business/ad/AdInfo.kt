/*
 * Describes one ad unit's identifiers, price floor and network, with currency defaulting to USD.
 */
package com.lanmevia.sdk.business.ad

interface AdInfo {
    val unitId: String
    val appId: String
    val placement: String
    val ecpmFloor: Double
    val currency: String get() = "USD"
    val networkName: String
    val source: String?
}
