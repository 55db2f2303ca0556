package com.lanmevia.sdk.common.storage

/**
 * A persistent queue of {id, path, data} rows. Each call does its work in the background and
 * hands the outcome to its callback there.
 */
interface RowStore {
    /** Stores a row; [callback] gets its id, or null when it could not be stored. */
    fun insert(path: String, data: String, callback: (id: Any?) -> Unit)

    /** Deletes row [id]; [callback] gets whether a row was deleted. */
    fun delete(id: Any?, callback: (Boolean) -> Unit)

    /** [callback] gets the oldest row (columns id, path, data), or null when there is none. */
    fun queryFirst(callback: (Map<String, Any?>?) -> Unit)
}
