/*
 * Keeps the product catalog in memory and in the key-value store. It holds a map of product id to
 * DataItem loaded lazily from stored JSON, a second map of product id to type derived from it on
 * first use, and per-product price/currency pairs cached in memory and stored as one string each.
 * saveProducts updates both maps and writes the whole info map back on TaskExecutor, while
 * setProductCount changes only the type map. Once built, the type map is never rebuilt from the
 * info map, so the two stay in step only through saveProducts.
 */
package com.lanmevia.sdk.business.charge

import com.lanmevia.sdk.business.ChargeStorageKeys
import com.lanmevia.sdk.business.PrefsProvider
import com.lanmevia.sdk.business.charge.HandlerProductInfos.DataItem
import com.lanmevia.sdk.common.executor.TaskExecutor
import com.lanmevia.sdk.common.storage.KeyValueStore
import com.lanmevia.sdk.common.util.JsonFactory
import com.lanmevia.sdk.common.util.JsonUtil
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * 商品目录管理器. 负责管理商品信息、缓存、类型映射等.
 */
class ProductCatalog {

    companion object {

        /** 消耗型商品. */
        const val PRODUCT_TYPE_CONSUMABLE = 1

        /** 非消耗型商品. */
        const val PRODUCT_TYPE_NON_CONSUMABLE = 2

        /** 订阅型商品. */
        const val PRODUCT_TYPE_SUBSCRIPTION = 3
    }

    /** [商品类型][Int] {商品ID -> [商品类型][Int]} Map. */
    private val productCountsLazy: Lazy<MutableMap<String, Int>> = lazy {
        // Reading this forces the info map to load first. Both maps use Kotlin's default
        // synchronized lazy, so each initializer runs once.
        getProductInfos().mapValues { (_, value) -> value.type }.toMutableMap()
    }

    private val productInfosLazy: Lazy<MutableMap<String, DataItem>> = lazy {
        val store = PrefsProvider.get(KeyValueStore)
        val stored = store.getString(ChargeStorageKeys.PRODUCTS_KEY)
        // A missing or empty stored string, or JSON that fails to decode, yields an empty mutable
        // map rather than an error, so hasProducts then returns false.
        if (stored.isNullOrEmpty()) {
            mutableMapOf<String, DataItem>()
        } else {
            try {
                val json: Json = JsonFactory.create()
                json.decodeFromString<Map<String, DataItem>>(
                    MapSerializer(String.serializer(), DataItem.serializer()),
                    stored
                )
                    .toMutableMap()
            } catch (t: Throwable) {
                t.printStackTrace()
                mutableMapOf<String, DataItem>()
            }
        }
    }

    // ==================== 本地缓存 ====================

    private val priceCache = mutableMapOf<String, Pair<String, String>>()

    /**
     * [商品信息][DataItem] Map. 采用懒加载模式，避免不必要的初始化. 首次访问时才会加载存储中的商品数据.
     *
     * @return [DataItem] Map.
     */
    fun getProductInfos(): MutableMap<String, DataItem> {
        return productInfosLazy.value
    }

    /**
     * [商品类型][Int] Map. 采用懒加载模式，首次访问时才会初始化. 自动从商品信息中转换类型映射.
     *
     * @return [商品类型][Int] Map.
     */
    fun getProductCounts(): MutableMap<String, Int> {
        return productCountsLazy.value
    }

    /**
     * 获取所有商品信息. 直接返回所有商品的完整信息Map.
     *
     * @return [DataItem] Map.
     */
    fun getAllProductInfos(): MutableMap<String, DataItem> {
        return getProductInfos()
    }

    /**
     * 获取指定商品信息. 直接从商品信息Map返回指定ID的商品详情.
     *
     * @param [id] 商品ID.
     * @return [DataItem].
     */
    fun getProductInfo(id: String): DataItem? {
        return getProductInfos().get(id)
    }

    /**
     * 获取商品类型. 从[商品类型][Int] Map获取.
     *
     * @param [id] 商品ID.
     * @return [商品类型][Int].
     */
    fun getProductCount(id: String): Int? {
        return getProductCounts().get(id)
    }

    /**
     * 检查是否有商品信息. 检查商品信息Map是否为空.
     *
     * @return 如果商品信息Map不为空返回true，否则返回false.
     */
    fun hasProducts(): Boolean {
        return getProductInfos().isNotEmpty()
    }

    /**
     * 根据类型获取商品ID列表. 从[商品类型][Int] Map筛选指定类型的商品ID.
     *
     * @param [productType] 商品类型，0表示全部.
     * @return 商品ID列表.
     */
    fun getProductIdsByType(productType: Int): MutableList<String> {
        val result = mutableListOf<String>()
        for (entry in getProductCounts().entries) {
            // A type of 0 matches every entry; for example, 0 returns all ids while 1 returns only
            // those mapped to PRODUCT_TYPE_CONSUMABLE.
            if (productType == 0 || entry.value == productType) {
                result.add(entry.key)
            }
        }
        return result
    }

    /**
     * 设置商品类型. 只更新[商品类型][Int] Map.
     *
     * @param [id] 商品ID.
     * @param [productType] 商品类型.
     */
    fun setProductCount(id: String, productType: Int) {
        // The info map is left untouched, so getProductInfo still returns the old DataItem with
        // its own type.
        getProductCounts().put(id, productType)
    }

    fun findProductIdByGameProductId(gameProductId: String): String? {
        // Returns the first product whose gameIds contain the id, in the info map's iteration
        // order; items without gameIds are skipped.
        for ((productId: String, info: DataItem) in getProductInfos()) {
            if ((info.gameIds != null) && info.gameIds.contains(gameProductId)) {
                return productId
            }
        }
        return null
    }

    fun getPriceAndCurrency(id: String): Pair<String, String>? {
        priceCache[id]?.let {
            return it
        }
        // The memory cache is checked first; on a miss, the stored "num^currency" string is read.
        val stored = PrefsProvider.get(KeyValueStore).getString(ChargeStorageKeys.priceKey(id)) ?: return null
        // The string is split at the first '^' only, so "4.99^USD" gives ("4.99", "USD"). A string
        // without '^', or with an empty side, returns null and is not cached.
        val parts = stored.split('^', limit = 2)
        if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
            val pair = Pair(parts[0], parts[1])
            priceCache[id] = pair
            return pair
        }
        return null
    }

    fun savePrice(productId: String, num: String, currency: String) {
        // Empty values are dropped, so what is written always passes the non-empty check in
        // getPriceAndCurrency.
        if (num.isEmpty() || currency.isEmpty()) {
            return
        }
        priceCache[productId] = Pair(num, currency)
        PrefsProvider.get(KeyValueStore).putString(ChargeStorageKeys.priceKey(productId), "$num^$currency")
    }

    fun saveProducts(map: Map<String, DataItem>, version: String?) {
        for ((productId, value) in map) {
            // Entries with an existing id are replaced in both maps, and ids absent from the new
            // map are kept.
            getProductCounts().put(productId, value.type)
            getProductInfos().put(productId, value)
        }
        // A copy of the whole info map is written later on the executor. The version is written
        // only when non-empty, so an earlier version stays otherwise.
        val infos = getProductInfos().toMap()
        // The write happens after saveProducts returns, so a read of the store right after this
        // call may still see the previous JSON.
        TaskExecutor.execute {
            val store = PrefsProvider.get(KeyValueStore)
            val jsonData: String = JsonUtil.toJson(infos).toString()
            store.putString(ChargeStorageKeys.PRODUCTS_KEY, jsonData)
            //如果有版本号，缓存版本号信息
            if (!version.isNullOrEmpty()) {
                KeyValueStore.getInstance()!!.putString(ChargeStorageKeys.VERSION_KEY, version)
            }
        }
    }

}
