/*
 * Sends each message to the attached Xposed framework log, if any, and then to logcat under the
 * same tag. Verbose messages are dropped unless verbose is set, and are written at DEBUG priority.
 * Each write swallows its own exceptions, so logging never throws into the caller.
 */
package io.github.elvoto.oback.core

import android.util.Log
import io.github.libxposed.api.XposedInterface

/** Logs to the Xposed framework when attached, and to logcat. */
object ObLog {
    const val TAG = "OBack"

    /**
     * Volatile so an attach on one thread is seen by loggers running on other threads.
     */
    @Volatile
    private var framework: XposedInterface? = null

    @Volatile
    var verbose: Boolean = false

    fun attach(fx: XposedInterface) {
        framework = fx
    }

    fun framework(): XposedInterface? = framework

    fun i(message: String) = write(Log.INFO, message, null)

    fun w(message: String, throwable: Throwable? = null) = write(Log.WARN, message, throwable)

    fun e(message: String, throwable: Throwable? = null) = write(Log.ERROR, message, throwable)

    fun v(message: String) {
        if (verbose) write(Log.DEBUG, message, null)
    }

    private fun write(priority: Int, message: String, throwable: Throwable?) {
        try {
            framework?.let { fx ->
                if (throwable != null) fx.log(priority, TAG, message, throwable)
                else fx.log(priority, TAG, message)
            }
        } catch (_: Throwable) {
        }
        try {
            // With a throwable, logcat always gets Log.e whatever the priority, so a warning with
            // an exception shows as an error there, while the framework keeps the original
            // priority.
            if (throwable != null) Log.e(TAG, message, throwable) else Log.println(priority, TAG, message)
        } catch (_: Throwable) {
        }
    }
}
