/*
 * Keeps an in-process cache of Int settings fed from two sources, the module's remote preference
 * group and the settings provider. start launches a background handler thread that reads the
 * remote group and then bootstraps, which waits for the application and registers a change
 * receiver and a content observer before polling every five seconds. Each source turns its data
 * into a key-to-Int snapshot for applyValues, which replaces the cache and notifies listeners. A
 * snapshot replaces the whole key set, so the source applied last defines it.
 */
package io.github.elvoto.oback.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

object ObSettingsClient {
    /**
     * Read by int, bool and dump without locking; only applyValues writes it.
     */
    private val values = ConcurrentHashMap<String, Int>()
    private val started = AtomicBoolean(false)
    private val remoteListenerRegistered = AtomicBoolean(false)
    private val receiverRegistered = AtomicBoolean(false)
    private val changeListeners = CopyOnWriteArrayList<() -> Unit>()
    val allUri: Uri =
        ObConfig.notifyUri()

    @Volatile
    private var loaded: Boolean = false

    fun start() {
        // Only the first call starts the thread; later calls return at once.
        if (!started.compareAndSet(false, true)) return
        val thread = HandlerThread("OBack-Settings").also { it.start() }
        val handler = Handler(thread.looper)
        handler.post {
            refreshRemote()
            bootstrap(handler)
        }
    }

    private fun refreshRemote() {
        val xi = ObLog.framework() ?: return
        val prefs: SharedPreferences? = try {
            xi.getRemotePreferences(ObConfig.REMOTE_GROUP)
        } catch (t: Throwable) {
            ObLog.v("remote prefs unavailable: ${t}")
            return
        }
        if (prefs == null) return
        try {
            if (remoteListenerRegistered.compareAndSet(false, true)) {
                // Registered at most once; any change in the remote group reruns this whole read.
                prefs.registerOnSharedPreferenceChangeListener { _, _ -> refreshRemote() }
            }
        } catch (t: Throwable) {
            ObLog.v("remote prefs listener unsupported: ${t}")
        }
        val all = try { prefs.all } catch (t: Throwable) {
            ObLog.v("remote prefs read failed: ${t}")
            return
        }
        // An empty group is treated as not yet published and leaves the cache untouched.
        if (all.isEmpty()) {
            ObLog.v("remote prefs empty")
            return
        }
        val snapshot = HashMap<String, Int>(all.size)
        for ((k, v) in all) {
            snapshot[k] = ObConfig.toInt(v)
        }
        applyValues(snapshot, "remote")
    }

    private fun registerBroadcastReceiver(ctx: Context) {
        // bootstrap may run again while the observer is not ready; one receiver is kept.
        if (receiverRegistered.get()) return
        try {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent == null) return
                    // The broadcast only signals a change; values are re-read
                    // from the module's own remote preferences and provider.
                    refreshRemote()
                    refresh(ctx)
                }
            }
            ContextCompat.registerReceiver(
                ctx,
                receiver,
                IntentFilter("example.oback.action.CONFIG_CHANGED"),
                ContextCompat.RECEIVER_EXPORTED,
            )
            receiverRegistered.set(true)
            ObLog.v("config broadcast receiver registered")
        } catch (t: Throwable) {
            ObLog.w("config broadcast receiver failed: $t")
        }
    }

    private fun bootstrap(handler: Handler) {
        val ctx = ObApp.currentApplication()
        if (ctx == null) {
            // No application yet, so this retries every 500 ms on the same thread until one
            // exists.
            handler.postDelayed({ bootstrap(handler) }, 500L)
            return
        }
        registerBroadcastReceiver(ctx)
        val observerRegistered = try {
            // Descendant notifications are on, so a change to any URI under allUri also triggers a
            // refresh.
            ctx.contentResolver.registerContentObserver(
                allUri,
                true,
                object : ContentObserver(handler) {
                    override fun onChange(selfChange: Boolean) {
                        refresh(ctx)
                    }
                },
            )
            true
        } catch (t: Throwable) {
            ObLog.v("settings observer not ready: ${t}")
            false
        }
        refresh(ctx)
        // With the observer in place the five-second poll takes over; otherwise bootstrap is
        // retried every five seconds until registration succeeds.
        if (observerRegistered) {
            handler.postDelayed({ poll(ctx, handler) }, 5000L)
        } else {
            handler.postDelayed({ bootstrap(handler) }, 5000L)
        }
    }

    private fun poll(ctx: Context, handler: Handler) {
        // 定期同步 remote 偏好与 provider 配置。
        refreshRemote()
        refresh(ctx)
        // Reschedules itself on every run, so polling lasts for the life of the thread.
        handler.postDelayed({ poll(ctx, handler) }, 5000L)
    }

    private fun refresh(ctx: Context) {
        try {
            val cursor = ctx.contentResolver.query(allUri, null, null, null, null) ?: return
            cursor.use { c ->
                val snapshot = HashMap<String, Int>(c.count)
                while (c.moveToNext()) {
                    // Column 0 is the key and column 1 the value, matching the provider's k and v
                    // columns; rows without a key are skipped and a null value reads as 0.
                    val key = c.getString(0) ?: continue
                    val v = if (c.isNull(1)) 0 else c.getInt(1)
                    snapshot[key] = v
                }
                applyValues(snapshot, "provider")
            }
        } catch (t: Throwable) {
            ObLog.v("settings refresh failed: $t")
        }
    }

    /**
     * Synchronized because snapshots can arrive from the settings thread, the broadcast receiver
     * and preference callbacks, so a change check and its replacement never interleave.
     */
    @Synchronized
    private fun applyValues(snapshot: Map<String, Int>, source: String) {
        // An empty snapshot is ignored, so a failed or empty read never wipes values already
        // loaded.
        if (snapshot.isEmpty()) return
        // For example, cache {a=1, b=0} and snapshot {a=1, b=1} have equal sizes but b differs, so
        // changed is true; a snapshot that drops a key is caught by the size check.
        val changed = values.size != snapshot.size ||
            snapshot.any { (key, value) -> values[key] != value }
        // Keys are put before the stale ones go, so a reader never sees an empty map.
        values.putAll(snapshot)
        values.keys.retainAll(snapshot.keys)
        loaded = true
        // Log verbosity follows the values just applied, read back through bool.
        ObLog.verbose = bool(ObConfig.KEY_LOG, ObConfig.DEFAULT_LOG)
        if (changed) {
            ObLog.i("settings refreshed from $source: ${snapshot.size} keys")
        } else {
            ObLog.v("settings reloaded from $source: ${snapshot.size} keys")
        }
        // Listeners run on every apply, changed or not, on the calling thread; one that throws is
        // logged and the rest still run.
        for (listener in changeListeners) {
            try { listener() } catch (t: Throwable) {
                ObLog.w("settings change listener failed", t)
            }
        }
    }

    fun addChangeListener(listener: () -> Unit) {
        changeListeners.add(listener)
    }

    fun isLoaded(): Boolean = loaded

    /**
     * Missing keys fall back to the caller's default, as every key does before the first snapshot;
     * isLoaded tells the two cases apart.
     */
    fun int(key: String, default: Int): Int = values[key] ?: default

    /**
     * Any nonzero value is true, so 2 reads as true and 0 as false.
     */
    fun bool(key: String, default: Boolean): Boolean = values[key]?.let { it != 0 } ?: default

    /**
     * Entries appear as key=value joined by commas in the map's iteration order, e.g. a=1,b=0.
     */
    fun dump(): String = values.entries.joinToString(",") { "${it.key}=${it.value}" }
}
