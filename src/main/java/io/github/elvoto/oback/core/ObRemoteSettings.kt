/*
 * Pushes the module's local settings to where another process reads them: a copy into the Xposed
 * service's remote preference group, and a broadcast to the package in ObConfig.TARGET_SYSTEMUI.
 * register installs the service listener once, and every bind republishes, so changes made before
 * the bind still arrive. publishCurrent runs both paths; the remote copy is skipped while no
 * service is bound, but the broadcast is still sent.
 */
package io.github.elvoto.oback.core

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper

object ObRemoteSettings {
    /**
     * Set on bind and cleared only when the dying service is the one held, so a late death notice
     * for an older binding keeps a newer one.
     */
    private var service: XposedService? = null
    private var registered = false

    fun register(context: Context) {
        if (registered) return
        registered = true
        try {
            XposedServiceHelper.registerListener(object : XposedServiceHelper.OnServiceListener {
                override fun onServiceBind(bound: XposedService) {
                    service = bound
                    ObLog.i("xposed service bound, publishing settings")
                    publishToRemote(context)
                }
                override fun onServiceDied(dead: XposedService) {
                    if (service == dead) service = null
                }
            })
        } catch (t: Throwable) {
            ObLog.w("xposed service listener unavailable: $t")
        }
    }

    fun publishCurrent(context: Context) {
        publishToRemote(context)
        broadcast(context)
    }

    fun publishToRemote(context: Context) {
        // Nothing is stored while unbound; the next onServiceBind publishes the full set.
        val xi = service ?: return
        try {
            val prefs: SharedPreferences = ObConfig.prefs(context)
            val remote = xi.getRemotePreferences(ObConfig.REMOTE_GROUP)
            val editor = remote.edit()
            for ((k, v) in prefs.all) {
                // Only these four types are copied; values of any other type, such as floats or
                // string sets, are left out of the remote group.
                when (v) {
                    is Boolean -> editor.putBoolean(k, v)
                    is Int -> editor.putInt(k, v)
                    is Long -> editor.putLong(k, v)
                    is String -> editor.putString(k, v)
                }
            }
            editor.apply()
            ObLog.i("remote settings published: ${prefs.all.size} keys")
        } catch (t: Throwable) {
            ObLog.w("remote publish failed: $t")
        }
    }

    fun broadcast(context: Context) {
        try {
            val prefs = ObConfig.prefs(context)
            val bundle = Bundle().apply {
                for ((k, v) in prefs.all) {
                    // Each value goes through ObConfig.toInt, so the bundle holds only Int extras
                    // whatever the stored type.
                    putInt(k, ObConfig.toInt(v))
                }
            }
            val intent = Intent("example.oback.action.CONFIG_CHANGED").apply {
                setPackage(ObConfig.TARGET_SYSTEMUI)
                putExtra("example.oback.extra.KEYS", bundle)
            }
            context.sendBroadcast(intent)
            ObLog.i("settings broadcast sent: ${prefs.all.size} keys")
        } catch (t: Throwable) {
            ObLog.w("settings broadcast failed: $t")
        }
    }
}
