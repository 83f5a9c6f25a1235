/*
 * Chooses the app's top-level theme and settings screen from the shared ObSettingsState: the MIUIX
 * style wraps MiuixSettingsScreen in MiuixTheme, and any other style goes through Md3ThemeRoot
 * into Material 3. Both branches receive the same state object, so either screen reads and writes
 * one set of settings.
 */
package io.github.elvoto.oback.ui

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import io.github.elvoto.oback.core.ObTheme
import io.github.elvoto.oback.ui.md3.Md3SettingsScreen
import io.github.elvoto.oback.ui.miuix.MiuixSettingsScreen
import top.yukonga.miuix.kmp.theme.ColorSchemeMode
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.ThemeController

/**
 * These brand colours feed only the fixed Material 3 schemes used below Android 12; dynamic colour
 * replaces them on newer releases.
 */
private val BrandPrimary   = Color(0xFF2A5A9E)
private val BrandSecondary = Color(0xFF2A9E6B)

@Composable
fun ObThemeRoot(
    state:         ObSettingsState,
) {
    // Theme style 1 selects the MIUIX look; anything else falls back to Material 3.
    if (state.themeStyle == ObTheme.STYLE_MIUIX) {
        // remember keeps one controller across recompositions, and ColorSchemeMode.System lets the
        // MIUIX theme follow the system dark setting.
        val controller = remember { ThemeController(ColorSchemeMode.System) }
        MiuixTheme(controller = controller) {
            MiuixSettingsScreen(state = state)
        }
    } else {
        Md3ThemeRoot(state = state)
    }
}

@Composable
private fun Md3ThemeRoot(state: ObSettingsState) {
    val context   = LocalContext.current
    val isDark    = isSystemInDarkTheme()
    val colorScheme = when {
        // On Android 12 (S) and later, colours come from the device's dynamic schemes; older
        // versions use the brand primary and secondary, with other roles left at library defaults.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (isDark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        isDark -> darkColorScheme(primary = BrandPrimary, secondary = BrandSecondary)
        else   -> lightColorScheme(primary = BrandPrimary, secondary = BrandSecondary)
    }
    MaterialTheme(
        colorScheme = colorScheme,
        typography  = Typography(),
        shapes      = Shapes(),
    ) {
        Md3SettingsScreen(state = state)
    }
}
