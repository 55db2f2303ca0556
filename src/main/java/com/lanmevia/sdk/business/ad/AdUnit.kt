/*
 * Exposes an ad's type code and id for reporting.
 */
package com.lanmevia.sdk.business.ad

interface AdUnit {

    fun getAdType(): String

    fun getAdId(): String
}
