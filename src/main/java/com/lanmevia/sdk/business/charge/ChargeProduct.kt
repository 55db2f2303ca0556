package com.lanmevia.sdk.business.charge

/**
 * A product as the game sees it: store product id, name, display price ([money]), amount ([num])
 * and currency code. [extra] is the store's own product object (Play's ProductDetails), which a
 * charge launches the purchase with; null for a product known only from the backend catalog.
 */
data class ChargeProduct(
    val id: String,
    val name: String,
    val money: String,
    val num: String,
    val currency: String,
    val extra: Any?,
)
