/*
 * Gives the SDK insert, delete and query on one SQLite file through the application context. The
 * file opens on the first call. A file still at version 0 first runs its setup statements in a
 * transaction. Each query copies its cursor into a list of ordered maps and closes it.
 */
package com.lanmevia.sdk.common.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.lanmevia.sdk.common.ActivityHolder

/**
 * [SqlStorage] on the app's database file [name], opened on first use. A new file is set up with
 * [initSQLs] in one transaction.
 */
class SqlStorageImpl(
    private val name: String,
    private val initSQLs: List<String>,
) : SqlStorage {
    /**
     * Opened lazily, so the application context is needed only at the first call; if it is still
     * null then, !! throws.
     */
    private val db: SQLiteDatabase by lazy {
        ActivityHolder.appContext()!!.openOrCreateDatabase(name, Context.MODE_PRIVATE, null).apply {
            // A new database has version 0; version 1 marks it as set up.
            if (version == 0) {
                beginTransaction()
                // If a statement throws, the transaction rolls back and the version stays 0. The
                // lazy value is then not set, so the next call retries the setup.
                try {
                    initSQLs.forEach { execSQL(it) }
                    version = 1
                    setTransactionSuccessful()
                } finally {
                    endTransaction()
                }
            }
        }
    }

    override fun insert(table: String, values: Map<String, String>): Long {
        val content = ContentValues()
        for ((key, value) in values) {
            content.put(key, value)
        }
        return db.insert(table, null, content)
    }

    override fun delete(table: String, where: String, args: Array<String>): Int =
        db.delete(table, where, args)

    override fun query(sql: String, args: Array<String>): List<Map<String, Any?>> =
        db.rawQuery(sql, args).use { cursor ->
            val rows = mutableListOf<Map<String, Any?>>()
            while (cursor.moveToNext()) {
                val row = LinkedHashMap<String, Any?>()
                for (i in 0 until cursor.columnCount) {
                    // Each value keeps its SQLite type. An AUTOINCREMENT id comes back as a Long,
                    // e.g. 7L, and a SQL NULL becomes null.
                    row[cursor.getColumnName(i)] = when (cursor.getType(i)) {
                        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                        Cursor.FIELD_TYPE_STRING -> cursor.getString(i)
                        Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(i)
                        else -> null
                    }
                }
                rows.add(row)
            }
            rows
        }
}
