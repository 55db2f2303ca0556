package com.lanmevia.sdk.common.storage

/**
 * A SQLite database. Values in where clauses and queries are passed as arguments, never written
 * into the SQL.
 */
interface SqlStorage {
    /** Inserts one row; returns its row id, or -1 when the insert failed. */
    fun insert(table: String, values: Map<String, String>): Long

    /** Deletes the rows that [where] matches; returns how many were deleted. */
    fun delete(table: String, where: String, args: Array<String>): Int

    /** Runs a query; each row maps column names to their values. */
    fun query(sql: String, args: Array<String>): List<Map<String, Any?>>
}
