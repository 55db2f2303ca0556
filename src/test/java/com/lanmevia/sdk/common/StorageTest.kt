/*
 * Checks the two storages. KeyValueStore instances round-trip values under their own names, and
 * RowStoreImpl tables share one SQL storage yet each gives only its own rows, oldest first. Row
 * operations answer through callbacks that the test collects in a queue.
 */
package com.lanmevia.sdk.common

import android.app.Activity
import com.lanmevia.sdk.business.PrefsProvider
import com.lanmevia.sdk.common.storage.KeyValueStore
import com.lanmevia.sdk.common.storage.RowStoreImpl
import com.lanmevia.sdk.common.storage.SqlStorageImpl
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @Before
    fun setUp() {
        // Gives the storages an activity to take a context from before any store is built.
        ActivityHolder.activity = Robolectric.buildActivity(Activity::class.java).get()
    }

    @Test
    fun keyValueStoresRoundTripAndKeepTheirNamesApart() {
        val store = PrefsProvider.get(KeyValueStore)
        store.putString("k", "v", true)
        store.putBoolean("flag", true)
        assertEquals("v", KeyValueStore.getInstance()!!.getString("k"))
        assertTrue(store.getBoolean("flag"))
        // A key never written reads as false.
        assertFalse(store.getBoolean("missing"))

        val app = KeyValueStore("app")
        // A store named "app" does not see the default store's "k", and writing its own "k" leaves
        // the other one alone.
        assertNull(app.getString("k"))
        app.putString("k", "game")
        assertEquals("game", app.getString("k"))
        assertEquals("v", store.getString("k"))
    }

    @Test
    fun rowStoreGivesTheOldestRowOfItsOwnTableUntilItIsDeleted() {
        // A single storage serves both tables.
        val storage = RowStoreImpl.createStorage { name, initSQLs -> SqlStorageImpl(name, initSQLs) }
        val events = RowStoreImpl("sdk_log") { storage }
        val others = RowStoreImpl("app_log") { storage }
        val results = LinkedBlockingQueue<Any>()
        // Waits up to 10 seconds for the next callback. A timeout fails the test at the !!.
        fun next() = results.poll(10, TimeUnit.SECONDS)!!

        // The callback gets the new row's id, which is used to delete it later. A null is queued
        // as "null".
        events.insert("/flowsdk/event", "first") { results.put(it ?: "null") }
        val firstId = next()
        others.insert("/flowapp/event", "other") { results.put(it ?: "null") }
        next()
        events.insert("/flowsdk/event", "second") { results.put(it ?: "null") }
        next()

        events.queryFirst { results.put(it ?: emptyMap<String, Any?>()) }
        // The oldest row of this table is "first", even though "other" was inserted into another
        // table in between.
        assertEquals("first", (next() as Map<*, *>)["data"])
        events.delete(firstId) { results.put(it) }
        assertEquals(true, next())
        events.delete(firstId) { results.put(it) }
        // The row is already gone, so the second delete answers false.
        assertEquals(false, next())
        events.queryFirst { results.put(it ?: emptyMap<String, Any?>()) }
        assertEquals("second", (next() as Map<*, *>)["data"])
    }
}
