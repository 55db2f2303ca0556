/*
 * Device values read on demand rather than kept in SessionInfo. The advertising id comes from
 * Google Play services' advertising id service, bound and asked directly through its binder
 * interface, since the SDK does not ship Google's ads identifier library.
 */
package com.lanmevia.sdk.business.init

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import com.lanmevia.sdk.common.ActivityHolder
import com.lanmevia.sdk.common.ErrorReporter
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

object DeviceInfo {
    private const val SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START"
    private const val SERVICE_PACKAGE = "com.google.android.gms"
    private const val SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService"
    /** The service's first call, getId. */
    private const val GET_ID_TRANSACTION = 1

    /**
     * The Google advertising id, or null when Google Play services is missing or does not answer
     * within 5 seconds. Blocks while it waits, so it is called off the main thread.
     */
    fun readAdId(): String? {
        val context = ActivityHolder.appContext() ?: return null
        val binders = LinkedBlockingQueue<IBinder>(1)
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                service?.let { binders.offer(it) }
            }

            // A disconnect before the answer leaves the poll below to time out.
            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        val intent = Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE)
        return try {
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) return null
            val binder = binders.poll(5, TimeUnit.SECONDS) ?: return null
            val request = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                request.writeInterfaceToken(SERVICE_DESCRIPTOR)
                binder.transact(GET_ID_TRANSACTION, request, reply, 0)
                reply.readException()
                reply.readString()
            } finally {
                reply.recycle()
                request.recycle()
            }
        } catch (e: Exception) {
            ErrorReporter.report(e)
            null
        } finally {
            context.unbindService(connection)
        }
    }
}
