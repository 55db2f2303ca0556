/*
 * Exposes an ad's type code and id for reporting.
 */
package com.lanmevia.sdk.business.ad

interface AdUnit {

    val adType: String

    val adId: String
}
