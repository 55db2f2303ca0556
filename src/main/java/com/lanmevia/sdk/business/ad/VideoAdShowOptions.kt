/*
 * Holds a show request's pname, result callback and keepOpen flag.
 */
package com.lanmevia.sdk.business.ad

class VideoAdShowOptions(
    val pname: String,
    var callBack: (Int, String, String) -> Unit,
    val keepOpen: Boolean = false
)
