/*
 * Wraps content in MaterialTheme with one of two fixed schemes, chosen by darkTheme, which
 * defaults to the system dark-mode setting. Both schemes share the primary, secondary and accent
 * roles, and only the light scheme sets background, surface and text roles.
 */
package cn.net.rennerex.music.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = primary,
    secondary = secondary,
    tertiary = accent,
    background = Color(0xFFF7F7F7),
    surface = Color.White,
    onBackground = textPrimary,
    onSurface = textPrimary,
    onSurfaceVariant = textSecondary
)

/**
 * Only the three brand roles are overridden, so background, surface and text colors come from
 * darkColorScheme's defaults.
 */
private val DarkColors = darkColorScheme(
    primary = primary,
    secondary = secondary,
    tertiary = accent
)

/**
 * 应用主题
 * 跟随系统的深色模式
 */
@Composable
fun YunnengmusicTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
