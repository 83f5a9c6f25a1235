// Stand-in for the libxposed service library (io.github.libxposed:service): keeps the app's
// listeners; the host side binds a service to them and can report it dead.
package io.github.libxposed.service

import java.util.concurrent.CopyOnWriteArrayList

object XposedServiceHelper {
    interface OnServiceListener {
        fun onServiceBind(service: XposedService)
        fun onServiceDied(service: XposedService)
    }

    private val listeners = CopyOnWriteArrayList<OnServiceListener>()

    fun registerListener(listener: OnServiceListener) {
        listeners += listener
    }

    /** Host side: the framework's service has connected to the app. */
    fun bind(service: XposedService) = listeners.forEach { it.onServiceBind(service) }

    /** Host side: the framework's service has gone away. */
    fun died(service: XposedService) = listeners.forEach { it.onServiceDied(service) }
}
