/*
 * Reads the stored theme style, mapping any value other than STYLE_MIUIX to STYLE_MD3, so a stored
 * 5 yields 0.
 */
package io.github.elvoto.oback.core

import android.content.SharedPreferences

object ObTheme {
    const val KEY_THEME_STYLE = "oback_theme_style"
    const val STYLE_MD3 = 0
    const val STYLE_MIUIX = 1
    const val DEFAULT_THEME_STYLE = STYLE_MD3

    fun readStyle(prefs: SharedPreferences): Int {
        return when (ObConfig.readInt(prefs, KEY_THEME_STYLE, DEFAULT_THEME_STYLE)) {
            STYLE_MIUIX -> STYLE_MIUIX
            else -> STYLE_MD3
        }
    }
}
