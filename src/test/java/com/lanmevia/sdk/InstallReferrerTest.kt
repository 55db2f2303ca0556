/*
 * Checks that reading the install referrer at start survives the store's service dying mid-call.
 * The test registers the store package, its referrer service and the service's bind intent filter
 * with Robolectric's package manager. It binds that component to a Binder that throws on every
 * transaction. It then starts the game once and checks that the SDK released exactly its referrer
 * connection.
 */
package com.lanmevia.sdk

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.DeadObjectException
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The install referrer, read from Play's service on the game's start (the JVM's only one). */
@RunWith(RobolectricTestRunner::class)
class InstallReferrerTest {
    @Test
    fun aReferrerServiceThatDiesIsLetGoWithoutACrash() {
        val app = RuntimeEnvironment.getApplication()
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val storeApp = ApplicationInfo().apply { packageName = store.packageName }
        val packages = shadowOf(app.packageManager)
        // The versionCode setter is deprecated; the suppression covers only this statement.
        @Suppress("DEPRECATION")
        packages.installPackage(PackageInfo().apply { packageName = store.packageName; versionCode = 80837300; applicationInfo = storeApp })
        packages.addOrUpdateService(ServiceInfo().apply { packageName = store.packageName; name = store.className; applicationInfo = storeApp })
        // Without this filter, a bind for the referrer action resolves to nothing and the dying
        // binder is never reached.
        packages.addIntentFilterForService(store, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        // The store's process dies while the referrer is read.
        shadowOf(app).setComponentNameAndServiceForBindService(store, object : Binder() {
            // Every transaction throws DeadObjectException, as it does when the remote process has
            // died.
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = throw DeadObjectException()
        })
        // start must return without throwing for the test to reach its assertion.
        GameHost.start()
        // Exactly one connection, the referrer's, must be unbound after the failure. A leaked or
        // doubled unbind changes this list.
        val unbound = shadowOf(app).unboundServiceConnections.map { it.javaClass.simpleName }
        assertEquals(listOf("InstallReferrerServiceConnection"), unbound)
    }
}
