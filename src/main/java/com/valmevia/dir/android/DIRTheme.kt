/*
 * The app's Material theme and the window class that screens read to choose between a bottom bar
 * (Compact), a side rail (Medium) and side-by-side panes (Expanded).
 */
package com.valmevia.dir.android

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration

/** Width classes of the window: below 600 dp, below 840 dp, and wider. */
enum class AppWindowClass { Compact, Medium, Expanded }

val LocalAppWindowClass = staticCompositionLocalOf { AppWindowClass.Compact }

private val DirLight = lightColorScheme(
    primary = Color(0xFF1F5FA8),
    primaryContainer = Color(0xFFD6E3FF),
    secondary = Color(0xFF52606F),
    tertiary = Color(0xFF2E7D5B),
    tertiaryContainer = Color(0xFFB9F0D2),
)

private val DirDark = darkColorScheme(
    primary = Color(0xFFA9C7FF),
    primaryContainer = Color(0xFF00458E),
    secondary = Color(0xFFBAC8DA),
    tertiary = Color(0xFF9DD4B7),
    tertiaryContainer = Color(0xFF0F5132),
)

@Composable
fun DIRTheme(content: @Composable () -> Unit) {
    val width = LocalConfiguration.current.screenWidthDp
    val windowClass = when {
        width < 600 -> AppWindowClass.Compact
        width < 840 -> AppWindowClass.Medium
        else -> AppWindowClass.Expanded
    }
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) DirDark else DirLight) {
        CompositionLocalProvider(LocalAppWindowClass provides windowClass, content = content)
    }
}
