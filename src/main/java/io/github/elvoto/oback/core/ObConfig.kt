/*
 * Holds the settings constants: action codes, preference keys and their defaults, the preference
 * file name, and the authority and broadcast names. prefs opens the settings file, preferring
 * device-protected storage. readInt and readBool accept values stored under another type.
 * notifyChanged signals observers through one URI that covers all keys.
 */
package io.github.elvoto.oback.core

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

/** Shared configuration keys, defaults, and small preference helpers. */
object ObConfig {
    /**
     * Gesture action codes; the press, tap, double tap and long press keys each store one of these
     * ints.
     */
    const val ACTION_NONE = 0
    const val ACTION_BACK = 1
    const val ACTION_HOME = 2
    const val ACTION_RECENTS = 3

    const val KEY_ENABLED = "mback_enabled"
    const val KEY_PREVENT_TOUCH_THROUGH = "mback_prevent_touch_through"
    const val KEY_VIBRATE = "mback_vibrate"
    const val KEY_RIPPLE = "mback_ripple_enabled"
    const val KEY_LOG = "mback_log"
    const val KEY_ACTION_PRESS = "mback_action_press"
    const val KEY_PRESS_THRESHOLD = "mback_press_threshold_ms"
    const val KEY_ACTION_TAP = "mback_action_tap"
    const val KEY_ACTION_DOUBLE_TAP = "mback_action_double_tap"
    const val KEY_DOUBLE_TAP_INTERVAL = "mback_double_tap_interval_ms"
    const val KEY_ACTION_LONG_PRESS = "mback_action_long_press"
    const val KEY_ANTI_MISFIRE = "mback_anti_misfire"
    const val KEY_BAND_PADDING = "mback_band_padding_dp"
    /**
     * Used as the path segment of notifyUri, so one URI stands for every key.
     */
    const val KEY_ALL = "__all__"

    const val DEFAULT_PRESS_THRESHOLD = 200
    const val DEFAULT_ACTION_PRESS = ACTION_HOME
    const val DEFAULT_ACTION_TAP = ACTION_BACK
    const val DEFAULT_ACTION_LONG_PRESS = ACTION_HOME
    const val DEFAULT_ACTION_DOUBLE_TAP = ACTION_HOME
    const val DEFAULT_DOUBLE_TAP_INTERVAL = 250
    const val DEFAULT_ENABLED = true
    const val DEFAULT_PREVENT_TOUCH_THROUGH = true
    const val DEFAULT_VIBRATE = true
    const val DEFAULT_RIPPLE = true
    const val DEFAULT_LOG = false
    const val DEFAULT_ANTI_MISFIRE = true
    const val DEFAULT_BAND_PADDING = 8

    const val PREF_NAME = "settings"
    const val AUTHORITY = "io.github.elvoto.oback.settings"
    const val ACTION_CONFIG_CHANGED = "io.github.elvoto.oback.action.CONFIG_CHANGED"
    const val REMOTE_GROUP = "oback_settings"
    const val EXTRA_KEYS = "io.github.elvoto.oback.extra.KEYS"
    const val TARGET_SYSTEMUI = "com.android.systemui"

    /** Prefers device-protected storage, falling back to the given context. */
    fun prefs(context: Context): SharedPreferences {
        // Device-protected storage is readable before the user unlocks the device; if creating
        // that context throws, the given context's storage is used instead.
        val protected = try {
            context.createDeviceProtectedStorageContext()
        } catch (_: Throwable) {
            context
        }
        return protected.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Lenient coercion: "250" gives 250, 3.9 gives 3 because toInt truncates, true gives 1, and
     * null, unparseable strings or other types give 0.
     */
    fun toInt(value: Any?): Int = when (value) {
        null -> 0
        is Number -> value.toInt()
        is Boolean -> if (value) 1 else 0
        is String -> value.toIntOrNull() ?: 0
        else -> 0
    }

    fun readInt(prefs: SharedPreferences, key: String, default: Int): Int {
        // Only a missing key returns the default; a present but unusable value such as "abc"
        // returns 0.
        if (!prefs.contains(key)) return default
        // Reading through the map avoids the ClassCastException that getInt throws when the value
        // was stored as another type.
        return toInt(prefs.all[key])
    }

    fun readBool(prefs: SharedPreferences, key: String, default: Boolean): Boolean {
        if (!prefs.contains(key)) return default
        // Strings count as true only for "1" or "true" in any case, so "yes" is false; other types
        // fall back to the default.
        return when (val value = prefs.all[key]) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value == "1" || value.equals("true", ignoreCase = true)
            else -> default
        }
    }

    /**
     * Built from AUTHORITY and KEY_ALL.
     */
    fun notifyUri(): Uri = Uri.parse("content://$AUTHORITY/$KEY_ALL")

    fun notifyChanged(context: Context) {
        try {
            // No specific observer is passed, and exceptions are swallowed so the caller never
            // fails on a notification.
            context.contentResolver.notifyChange(notifyUri(), null)
        } catch (_: Throwable) {
        }
    }
}
