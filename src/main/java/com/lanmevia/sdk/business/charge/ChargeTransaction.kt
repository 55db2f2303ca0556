package com.lanmevia.sdk.business.charge

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

/**
 * One store purchase on its way to the game: verified by the backend, handed to the game's charge
 * callback, then finished when the game calls chargeFinish with its order number.
 *
 * @param history true for a purchase rebuilt from a purchase record. Records stay listed after
 * their purchase is consumed, so only they use the token skip list.
 */
abstract class ChargeTransaction(private val history: Boolean) {

    /** The product type (ProductCatalog.PRODUCT_TYPE_*), 0 until known; finishPurchase reads it. */
    val statusFlow: AtomicInt = atomic(0)

    /** The backend's answer to the verification, (order_sn, status); null until verified. */
    val pairFlow: AtomicRef<Pair<String, String>?> = atomic(null)

    /** Set for a purchase found by a recovery query rather than one bought just now. */
    val restored: AtomicBoolean = atomic(false)

    /** The store's order id, or one built from the purchase when the store gives none. */
    abstract fun getOrderId(): String

    abstract fun getProductId(): String

    abstract fun getCurrency(): String

    /** The SDK order number carried by the purchase, or null when it carries none. */
    abstract fun getOrderSn(): String?

    /** The parameters of the backend verification. */
    abstract fun buildParams(products: ProductCatalog): Map<String, Any?>

    /** The purchase time in milliseconds as text, sent only while [isTimeEnabled]. */
    abstract fun getPurchaseTimeText(): String?

    /** Consumes or acknowledges the purchase, or marks it done, once the game has it. */
    abstract fun finishPurchase()

    /** The backend learns the purchase time only of restored purchases. */
    fun isTimeEnabled(): Boolean = restored.value

    fun isFilterEnabled(): Boolean = history

    /**
     * True when the purchase must not be credited to [uid]. With no uid there is nobody to credit,
     * so the purchase stays owned and a later recovery finds it.
     */
    open fun isTokenFiltered(uid: String): Boolean = uid.isEmpty()
}
