/*
 * Holds the settings screen's values as Compose state, each loaded from the shared preferences
 * when the object is built, and writes them back on change. Most setters go through save, which
 * stores one key and sets the matching state inside a single edit, then calls publish. The three
 * preview methods change only the state, and the theme setter writes the key itself before
 * publishing. publish runs only after the preferences hold the new value, so ObConfig and
 * ObRemoteSettings see it when notified. All properties have private setters, so the UI changes
 * them only through these methods.
 */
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

class ObSettingsState(context: Context) {
    /**
     * The application context is kept rather than the activity, and publish passes this same
     * context on.
     */
    private val appContext = context.applicationContext
    private val prefs = ObConfig.prefs(appContext)

    /**
     * Read through ObTheme.readStyle rather than readInt, the same reader resetDefaults uses after
     * writing the default style.
     */
    var themeStyle by mutableIntStateOf(ObTheme.readStyle(prefs))
        private set
    /**
     * Each property below is read once here with its ObConfig default. After that it changes only
     * through its update, preview, commit or reset method.
     */
    var enabled by mutableStateOf(ObConfig.readBool(prefs, ObConfig.KEY_ENABLED, ObConfig.DEFAULT_ENABLED))
        private set
    var vibrate by mutableStateOf(ObConfig.readBool(prefs, ObConfig.KEY_VIBRATE, ObConfig.DEFAULT_VIBRATE))
        private set
    var antiMisfire by mutableStateOf(ObConfig.readBool(prefs, ObConfig.KEY_ANTI_MISFIRE, ObConfig.DEFAULT_ANTI_MISFIRE))
        private set
    var preventTouchThrough by mutableStateOf(
        ObConfig.readBool(prefs, ObConfig.KEY_PREVENT_TOUCH_THROUGH, ObConfig.DEFAULT_PREVENT_TOUCH_THROUGH),
    )
        private set
    var logEnabled by mutableStateOf(ObConfig.readBool(prefs, ObConfig.KEY_LOG, ObConfig.DEFAULT_LOG))
        private set
    var rippleEnabled by mutableStateOf(ObConfig.readBool(prefs, ObConfig.KEY_RIPPLE, ObConfig.DEFAULT_RIPPLE))
        private set

    var actionTap by mutableIntStateOf(ObConfig.readInt(prefs, ObConfig.KEY_ACTION_TAP, ObConfig.DEFAULT_ACTION_TAP))
        private set
    var actionDoubleTap by mutableIntStateOf(ObConfig.readInt(prefs, ObConfig.KEY_ACTION_DOUBLE_TAP, ObConfig.DEFAULT_ACTION_DOUBLE_TAP))
        private set
    var actionPress by mutableIntStateOf(ObConfig.readInt(prefs, ObConfig.KEY_ACTION_PRESS, ObConfig.DEFAULT_ACTION_PRESS))
        private set
    var actionLongPress by mutableIntStateOf(ObConfig.readInt(prefs, ObConfig.KEY_ACTION_LONG_PRESS, ObConfig.DEFAULT_ACTION_LONG_PRESS))
        private set

    var doubleTapInterval by mutableIntStateOf(ObConfig.readInt(prefs, ObConfig.KEY_DOUBLE_TAP_INTERVAL, ObConfig.DEFAULT_DOUBLE_TAP_INTERVAL))
        private set
    var pressThreshold by mutableIntStateOf(ObConfig.readInt(prefs, ObConfig.KEY_PRESS_THRESHOLD, ObConfig.DEFAULT_PRESS_THRESHOLD))
        private set
    var bandPadding by mutableIntStateOf(ObConfig.readInt(prefs, ObConfig.KEY_BAND_PADDING, ObConfig.DEFAULT_BAND_PADDING))
        private set

    /**
     * Any code other than STYLE_MIUIX is stored as STYLE_MD3. If the normalized value already
     * equals themeStyle, nothing is written or published.
     */
    fun updateThemeStyle(style: Int) {
        val normalized = if (style == ObTheme.STYLE_MIUIX) ObTheme.STYLE_MIUIX else ObTheme.STYLE_MD3
        if (normalized == themeStyle) return
        themeStyle = normalized
        prefs.edit { putInt(ObTheme.KEY_THEME_STYLE, normalized) }
        publish()
    }

    /**
     * Each update writes its key and sets the state in one save call. The state is assigned inside
     * the editor block, before the edit is applied and before publish runs.
     */
    fun updateEnabled(value: Boolean) = save { putBoolean(ObConfig.KEY_ENABLED, value); enabled = value }
    fun updateVibrate(value: Boolean) = save { putBoolean(ObConfig.KEY_VIBRATE, value); vibrate = value }
    fun updateAntiMisfire(value: Boolean) = save { putBoolean(ObConfig.KEY_ANTI_MISFIRE, value); antiMisfire = value }
    fun updatePreventTouchThrough(value: Boolean) = save { putBoolean(ObConfig.KEY_PREVENT_TOUCH_THROUGH, value); preventTouchThrough = value }
    fun updateLogEnabled(value: Boolean) = save { putBoolean(ObConfig.KEY_LOG, value); logEnabled = value }
    fun updateRippleEnabled(value: Boolean) = save { putBoolean(ObConfig.KEY_RIPPLE, value); rippleEnabled = value }

    fun updateActionTap(value: Int) = save { putInt(ObConfig.KEY_ACTION_TAP, value); actionTap = value }
    fun updateActionDoubleTap(value: Int) = save { putInt(ObConfig.KEY_ACTION_DOUBLE_TAP, value); actionDoubleTap = value }
    fun updateActionPress(value: Int) = save { putInt(ObConfig.KEY_ACTION_PRESS, value); actionPress = value }
    fun updateActionLongPress(value: Int) = save { putInt(ObConfig.KEY_ACTION_LONG_PRESS, value); actionLongPress = value }

    /**
     * Preview changes only the in-memory state, so the screen can show a value while it is still
     * being chosen. Nothing is stored or published until the matching commit call, so a preview
     * without a commit is lost when this object is recreated.
     */
    fun previewDoubleTapInterval(value: Int) { doubleTapInterval = value }
    /**
     * Commit writes the same key the constructor reads and then publishes, making the previewed
     * value persistent.
     */
    fun commitDoubleTapInterval(value: Int) = save { putInt(ObConfig.KEY_DOUBLE_TAP_INTERVAL, value); doubleTapInterval = value }
    fun previewPressThreshold(value: Int) { pressThreshold = value }
    fun commitPressThreshold(value: Int) = save { putInt(ObConfig.KEY_PRESS_THRESHOLD, value); pressThreshold = value }
    fun previewBandPadding(value: Int) { bandPadding = value }
    fun commitBandPadding(value: Int) = save { putInt(ObConfig.KEY_BAND_PADDING, value); bandPadding = value }

    /**
     * Writes every default, including the theme style, in a single edit instead of thirteen
     * separate saves. That way publish runs once, at the end, rather than after each key.
     */
    fun resetDefaults() {
        prefs.edit {
            putBoolean(ObConfig.KEY_ENABLED, ObConfig.DEFAULT_ENABLED)
            putInt(ObConfig.KEY_ACTION_TAP, ObConfig.DEFAULT_ACTION_TAP)
            putInt(ObConfig.KEY_ACTION_DOUBLE_TAP, ObConfig.DEFAULT_ACTION_DOUBLE_TAP)
            putInt(ObConfig.KEY_ACTION_PRESS, ObConfig.DEFAULT_ACTION_PRESS)
            putInt(ObConfig.KEY_ACTION_LONG_PRESS, ObConfig.DEFAULT_ACTION_LONG_PRESS)
            putInt(ObConfig.KEY_DOUBLE_TAP_INTERVAL, ObConfig.DEFAULT_DOUBLE_TAP_INTERVAL)
            putInt(ObConfig.KEY_PRESS_THRESHOLD, ObConfig.DEFAULT_PRESS_THRESHOLD)
            putInt(ObConfig.KEY_BAND_PADDING, ObConfig.DEFAULT_BAND_PADDING)
            putBoolean(ObConfig.KEY_VIBRATE, ObConfig.DEFAULT_VIBRATE)
            putBoolean(ObConfig.KEY_ANTI_MISFIRE, ObConfig.DEFAULT_ANTI_MISFIRE)
            putBoolean(ObConfig.KEY_PREVENT_TOUCH_THROUGH, ObConfig.DEFAULT_PREVENT_TOUCH_THROUGH)
            putBoolean(ObConfig.KEY_LOG, ObConfig.DEFAULT_LOG)
            putBoolean(ObConfig.KEY_RIPPLE, ObConfig.DEFAULT_RIPPLE)
            putInt(ObTheme.KEY_THEME_STYLE, ObTheme.DEFAULT_THEME_STYLE)
        }
        // Each value is read back through the same reader the constructor uses, so the state
        // matches what a fresh ObSettingsState would load.
        themeStyle = ObTheme.readStyle(prefs)
        enabled = ObConfig.readBool(prefs, ObConfig.KEY_ENABLED, ObConfig.DEFAULT_ENABLED)
        actionTap = ObConfig.readInt(prefs, ObConfig.KEY_ACTION_TAP, ObConfig.DEFAULT_ACTION_TAP)
        actionDoubleTap = ObConfig.readInt(prefs, ObConfig.KEY_ACTION_DOUBLE_TAP, ObConfig.DEFAULT_ACTION_DOUBLE_TAP)
        actionPress = ObConfig.readInt(prefs, ObConfig.KEY_ACTION_PRESS, ObConfig.DEFAULT_ACTION_PRESS)
        actionLongPress = ObConfig.readInt(prefs, ObConfig.KEY_ACTION_LONG_PRESS, ObConfig.DEFAULT_ACTION_LONG_PRESS)
        doubleTapInterval = ObConfig.readInt(prefs, ObConfig.KEY_DOUBLE_TAP_INTERVAL, ObConfig.DEFAULT_DOUBLE_TAP_INTERVAL)
        pressThreshold = ObConfig.readInt(prefs, ObConfig.KEY_PRESS_THRESHOLD, ObConfig.DEFAULT_PRESS_THRESHOLD)
        bandPadding = ObConfig.readInt(prefs, ObConfig.KEY_BAND_PADDING, ObConfig.DEFAULT_BAND_PADDING)
        vibrate = ObConfig.readBool(prefs, ObConfig.KEY_VIBRATE, ObConfig.DEFAULT_VIBRATE)
        antiMisfire = ObConfig.readBool(prefs, ObConfig.KEY_ANTI_MISFIRE, ObConfig.DEFAULT_ANTI_MISFIRE)
        preventTouchThrough = ObConfig.readBool(prefs, ObConfig.KEY_PREVENT_TOUCH_THROUGH, ObConfig.DEFAULT_PREVENT_TOUCH_THROUGH)
        logEnabled = ObConfig.readBool(prefs, ObConfig.KEY_LOG, ObConfig.DEFAULT_LOG)
        rippleEnabled = ObConfig.readBool(prefs, ObConfig.KEY_RIPPLE, ObConfig.DEFAULT_RIPPLE)
        publish()
    }

    /**
     * The edit extension applies the change asynchronously by default. The in-memory preferences
     * already hold the new value when publish runs.
     */
    private fun save(block: SharedPreferences.Editor.() -> Unit) {
        prefs.edit { block() }
        publish()
    }

    /**
     * Called after every stored change, never after preview-only changes.
     */
    private fun publish() {
        ObConfig.notifyChanged(appContext)
        ObRemoteSettings.publishCurrent(appContext)
    }
}
