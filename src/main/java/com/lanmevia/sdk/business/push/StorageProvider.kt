/*
 * Supplies one lazily created SqlStorage shared by all callers, and builds RowStore tables that
 * receive storage() as a lambda rather than the instance itself.
 */
package com.lanmevia.sdk.business.push

import com.lanmevia.sdk.common.storage.RowStore
import com.lanmevia.sdk.common.storage.RowStoreImpl
import com.lanmevia.sdk.common.storage.SqlStorage
import com.lanmevia.sdk.common.storage.SqlStorageImpl

object StorageProvider {
    fun storage(): SqlStorage = storageLazy

    private val storageLazy: SqlStorage by lazy {
        RowStoreImpl.createStorage { name, initSQLs -> SqlStorageImpl(name, initSQLs) }
    }

    fun createTable(tbl: String): RowStore {
        return RowStoreImpl(tbl, { storage() })
    }
}
