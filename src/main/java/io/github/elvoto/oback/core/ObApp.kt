/*
 * Finds the process's Application by calling ActivityThread.currentApplication through reflection.
 * It caches the first non-null result in a volatile field, so later calls skip reflection.
 */
package io.github.elvoto.oback.core

import android.content.Context

/** Best-effort access to the current Android application object. */
object ObApp {
    @Volatile
    private var cached: Context? = null

    fun currentApplication(): Context? {
        cached?.let { return it }
        return try {
            val threadClass = Class.forName("android.app.ActivityThread")
            val method = threadClass.getMethod("currentApplication")
            val app = method.invoke(null) as? Context
            // A null result is not cached, so an early call made before the application exists
            // retries next time.
            if (app != null) cached = app
            app
        } catch (_: Throwable) {
            null
        }
    }
}
