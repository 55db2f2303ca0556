package com.lanmevia.sdk.common.storage

import com.lanmevia.sdk.common.executor.TaskExecutor

/**
 * [RowStore] named [tbl]. The rows of every store share one table, `rows`, and carry their
 * store's name in its tbl column. [storage] is called for the database only when a row is
 * first touched.
 */
class RowStoreImpl(
    private val tbl: String,
    private val storage: () -> SqlStorage,
) : RowStore {
    companion object {
        /**
         * Builds, through [factory], the database that row stores expect: the file
         * `lanmevia_rows.db` with the `rows` table.
         */
        fun createStorage(factory: (name: String, initSQLs: List<String>) -> SqlStorage): SqlStorage =
            factory(
                "lanmevia_rows.db",
                listOf("CREATE TABLE rows (id INTEGER PRIMARY KEY AUTOINCREMENT, tbl TEXT NOT NULL, path TEXT, data TEXT)")
            )
    }

    override fun insert(path: String, data: String, callback: (id: Any?) -> Unit) {
        TaskExecutor.execute {
            val id = storage().insert("rows", mapOf("tbl" to tbl, "path" to path, "data" to data))
            callback(if (id == -1L) null else id)
        }
    }

    override fun delete(id: Any?, callback: (Boolean) -> Unit) {
        TaskExecutor.execute {
            val count = storage().delete("rows", "tbl = ? AND id = ?", arrayOf(tbl, id.toString()))
            callback(count > 0)
        }
    }

    override fun queryFirst(callback: (Map<String, Any?>?) -> Unit) {
        TaskExecutor.execute {
            val rows = storage().query(
                "SELECT id, path, data FROM rows WHERE tbl = ? ORDER BY id LIMIT 1",
                arrayOf(tbl)
            )
            callback(rows.firstOrNull())
        }
    }
}
