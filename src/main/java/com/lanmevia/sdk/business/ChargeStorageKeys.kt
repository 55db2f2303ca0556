package com.lanmevia.sdk.business

/** Keys of the values the SDK keeps in its default KeyValueStore. */
object ChargeStorageKeys {
    /** The backend product catalog, as JSON. */
    const val PRODUCTS_KEY = "charge_products"
    /** Version of the stored catalog, sent when asking for a newer one. */
    const val VERSION_KEY = "charge_products_version"
    /** The A/B test id (FAID) last received. */
    const val FAID = "faid"
    /** The A/B test config last received, as JSON. */
    const val AB_CONFIG = "ab_config"
    /** Set once an A/B test config has been fetched. */
    const val AB_CONFIG_READY = "ab_config_ready"
    /** The local device user, as LocalLoginUser writes it. */
    const val localLoginUserKey = "local_login_user"

    /** Key of the price ("num^currency") last seen for [productId]. */
    fun priceKey(productId: String): String = "charge_price_$productId"
}
