package io.github.elvoto.oback.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import io.github.elvoto.oback.core.ObConfig
import io.github.elvoto.oback.core.ObRemoteSettings
import io.github.elvoto.oback.core.ObTheme

/**
 * Compose-observable mirror of the module preferences. Every field starts from prefs with the same
 * defaults that resetDefaults writes, so changes to one must be made in both places.
 */
class ObSettingsState(context: Context) {
    /**
     * Uses the application context so the state does not keep the creating activity referenced.
     */
    private val appContext = context.applicationContext
    private val prefs = ObConfig.prefs(appContext)

    var themeStyle by mutableIntStateOf(ObTheme.readStyle(prefs))
        private set
    var enabled by mutableStateOf(ObConfig.readBool(prefs, "mback_enabled", true))
        private set
    var vibrate by mutableStateOf(ObConfig.readBool(prefs, "mback_vibrate", true))
        private set
    var antiMisfire by mutableStateOf(ObConfig.readBool(prefs, "mback_anti_misfire", true))
        private set
    var preventTouchThrough by mutableStateOf(
        ObConfig.readBool(prefs, "mback_prevent_touch_through", true),
    )
        private set
    var logEnabled by mutableStateOf(ObConfig.readBool(prefs, "mback_log", false))
        private set
    var rippleEnabled by mutableStateOf(ObConfig.readBool(prefs, "mback_ripple_enabled", true))
        private set

    /**
     * Tap defaults to 1, and the other three gestures default to 2.
     */
    var actionTap by mutableIntStateOf(ObConfig.readInt(prefs, "mback_action_tap", 1))
        private set
    var actionDoubleTap by mutableIntStateOf(ObConfig.readInt(prefs, "mback_action_double_tap", 2))
        private set
    var actionPress by mutableIntStateOf(ObConfig.readInt(prefs, "mback_action_press", 2))
        private set
    var actionLongPress by mutableIntStateOf(ObConfig.readInt(prefs, "mback_action_long_press", 2))
        private set

    /**
     * Per the key names, interval and threshold are milliseconds and padding is dp: 250 ms, 200
     * ms, 8 dp.
     */
    var doubleTapInterval by mutableIntStateOf(ObConfig.readInt(prefs, "mback_double_tap_interval_ms", 250))
        private set
    var pressThreshold by mutableIntStateOf(ObConfig.readInt(prefs, "mback_press_threshold_ms", 200))
        private set
    var bandPadding by mutableIntStateOf(ObConfig.readInt(prefs, "mback_band_padding_dp", 8))
        private set

    fun updateThemeStyle(style: Int) {
        // Any style other than 1 is stored as 0. An unchanged value skips both the write and the
        // publish.
        val normalized = if (style == 1) 1 else 0
        if (normalized == themeStyle) return
        themeStyle = normalized
        prefs.edit { putInt("oback_theme_style", normalized) }
        publish()
    }

    /**
     * Inside save, the key and the Compose field are updated in the editor block. publish runs
     * after the edit has been applied.
     */
    fun updateEnabled(value: Boolean) = save { putBoolean("mback_enabled", value); enabled = value }
    fun updateVibrate(value: Boolean) = save { putBoolean("mback_vibrate", value); vibrate = value }
    fun updateAntiMisfire(value: Boolean) = save { putBoolean("mback_anti_misfire", value); antiMisfire = value }
    fun updatePreventTouchThrough(value: Boolean) = save { putBoolean("mback_prevent_touch_through", value); preventTouchThrough = value }
    fun updateLogEnabled(value: Boolean) = save { putBoolean("mback_log", value); logEnabled = value }
    fun updateRippleEnabled(value: Boolean) = save { putBoolean("mback_ripple_enabled", value); rippleEnabled = value }

    fun updateActionTap(value: Int) = save { putInt("mback_action_tap", value); actionTap = value }
    fun updateActionDoubleTap(value: Int) = save { putInt("mback_action_double_tap", value); actionDoubleTap = value }
    fun updateActionPress(value: Int) = save { putInt("mback_action_press", value); actionPress = value }
    fun updateActionLongPress(value: Int) = save { putInt("mback_action_long_press", value); actionLongPress = value }

    /**
     * Preview changes only the in-memory value. Nothing is saved or published until the matching
     * commit call.
     */
    fun previewDoubleTapInterval(value: Int) { doubleTapInterval = value }
    fun commitDoubleTapInterval(value: Int) = save { putInt("mback_double_tap_interval_ms", value); doubleTapInterval = value }
    fun previewPressThreshold(value: Int) { pressThreshold = value }
    fun commitPressThreshold(value: Int) = save { putInt("mback_press_threshold_ms", value); pressThreshold = value }
    fun previewBandPadding(value: Int) { bandPadding = value }
    fun commitBandPadding(value: Int) = save { putInt("mback_band_padding_dp", value); bandPadding = value }

    /**
     * All keys are written in one edit. The fields are then re-read from prefs rather than
     * assigned, so they match what the readers return for the stored values.
     */
    fun resetDefaults() {
        prefs.edit {
            putBoolean("mback_enabled", true)
            putInt("mback_action_tap", 1)
            putInt("mback_action_double_tap", 2)
            putInt("mback_action_press", 2)
            putInt("mback_action_long_press", 2)
            putInt("mback_double_tap_interval_ms", 250)
            putInt("mback_press_threshold_ms", 200)
            putInt("mback_band_padding_dp", 8)
            putBoolean("mback_vibrate", true)
            putBoolean("mback_anti_misfire", true)
            putBoolean("mback_prevent_touch_through", true)
            putBoolean("mback_log", false)
            putBoolean("mback_ripple_enabled", true)
            putInt("oback_theme_style", 0)
        }
        themeStyle = ObTheme.readStyle(prefs)
        enabled = ObConfig.readBool(prefs, "mback_enabled", true)
        actionTap = ObConfig.readInt(prefs, "mback_action_tap", 1)
        actionDoubleTap = ObConfig.readInt(prefs, "mback_action_double_tap", 2)
        actionPress = ObConfig.readInt(prefs, "mback_action_press", 2)
        actionLongPress = ObConfig.readInt(prefs, "mback_action_long_press", 2)
        doubleTapInterval = ObConfig.readInt(prefs, "mback_double_tap_interval_ms", 250)
        pressThreshold = ObConfig.readInt(prefs, "mback_press_threshold_ms", 200)
        bandPadding = ObConfig.readInt(prefs, "mback_band_padding_dp", 8)
        vibrate = ObConfig.readBool(prefs, "mback_vibrate", true)
        antiMisfire = ObConfig.readBool(prefs, "mback_anti_misfire", true)
        preventTouchThrough = ObConfig.readBool(prefs, "mback_prevent_touch_through", true)
        logEnabled = ObConfig.readBool(prefs, "mback_log", false)
        rippleEnabled = ObConfig.readBool(prefs, "mback_ripple_enabled", true)
        publish()
    }

    private fun save(block: SharedPreferences.Editor.() -> Unit) {
        prefs.edit { block() }
        publish()
    }

    /**
     * Every saved change is announced through both ObConfig and ObRemoteSettings.
     */
    private fun publish() {
        ObConfig.notifyChanged(appContext)
        ObRemoteSettings.publishCurrent(appContext)
    }
}
