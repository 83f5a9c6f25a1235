// Stand-in for the miuix UI library's theme (top.yukonga.miuix.kmp.theme), which no registry here
// serves: a light or dark colour scheme, given through Material 3, for the MIUIX settings look.
package top.yukonga.miuix.kmp.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

enum class ColorSchemeMode { System }

class ThemeController(val colorSchemeMode: ColorSchemeMode)

@Composable
fun MiuixTheme(controller: ThemeController, content: @Composable () -> Unit) {
    val dark = when (controller.colorSchemeMode) {
        ColorSchemeMode.System -> isSystemInDarkTheme()
    }
    val colors = if (dark) {
        darkColorScheme(primary = Color(0xFF277AF7), background = Color.Black, surface = Color(0xFF242424))
    } else {
        lightColorScheme(primary = Color(0xFF3482FF), background = Color(0xFFF7F7F7), surface = Color.White)
    }
    MaterialTheme(colorScheme = colors, content = content)
}
