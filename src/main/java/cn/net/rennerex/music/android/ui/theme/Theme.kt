package cn.net.rennerex.music.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 大写命名的同一组颜色（部分文件按此名称导入；与 Color.kt 分文件，避免 JVM getter 重名）
val Secondary = secondary
val TextPrimary = textPrimary
val TextSecondary = textSecondary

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
