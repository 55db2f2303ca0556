/*
 * A small value type for attribution fields that fromMap reads from a loosely typed map, and that
 * toString joins into one comma-separated line in a fixed order of its own.
 */
package com.lanmevia.sdk.business.init

/**
 * Attribution parameters
 *
 */
data class AttributionParams(
    val mediaSource: String,
    val campaign: String,
    val afSub1: String,
    val afSub2: String
) {
    /**
     * The order differs from the constructor's: AttributionParams("m", "c", "s1", "s2") prints as
     * "s2,c,s1,m". Empty fields still keep their commas, so the output always has four slots.
     */
    override fun toString(): String = "$afSub2,$campaign,$afSub1,$mediaSource"

    companion object {
        fun fromMap(map: Map<String, Any?>?): AttributionParams {
            // A null map yields four empty strings. A missing key or a null value also falls back
            // to an empty string, and any other value is turned into text with toString.
            if (map == null) return AttributionParams("", "", "", "")
            return AttributionParams(
                mediaSource = map["media_source"]?.toString() ?: "",
                campaign = map["campaign"]?.toString() ?: "",
                afSub1 = map["af_sub1"]?.toString() ?: "",
                afSub2 = map["af_sub2"]?.toString() ?: ""
            )
        }
    }
}
