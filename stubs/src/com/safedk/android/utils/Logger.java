// Stand-in for SafeDK's logger (outside code that no registry serves): writes to logcat.
package com.safedk.android.utils;

public final class Logger {
    private Logger() {}

    public static void d(String message) {
        android.util.Log.d("SafeDK", message);
    }
}
