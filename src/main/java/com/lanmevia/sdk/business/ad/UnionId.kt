/*
 * The union id an ad report carries for an app id; a missing app id gives an empty one.
 */
package com.lanmevia.sdk.business.ad

internal fun String?.toUnionId(): String = this ?: ""
