/*
 * The parameters of typed push events, each with the name the channels report it under.
 */
package com.lanmevia.sdk.business.push

enum class PushParamKey(val key: String) {
    AdPlatform("ad_platform"),
    AdSource("ad_source"),
    AdFormat("ad_format"),
    AdUnitName("ad_unit_name"),
    AdPrecision("ad_precision"),
    AdPlacement("ad_placement"),
    /** Revenue of the ad, in [Currency]. */
    Value("value"),
    Currency("currency"),
    UserId("user_id"),
    /** The login type the player used. */
    UserMethod("method"),
    UserRegTime("reg_time"),
}
