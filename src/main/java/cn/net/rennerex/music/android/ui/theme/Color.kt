/*
 * Top-level Color constants; the app theme builds its light and dark schemes from several of them.
 */
package cn.net.rennerex.music.android.ui.theme

import androidx.compose.ui.graphics.Color

// 主题色
val primary = Color(0xFFEC4141)
val secondary = Color(0xFF5B8DEF)

// 强调色（"每日"角标的渐变两端）
val accent = Color(0xFFFF7A45)
val accentLight = Color(0xFFFFB38A)

// 文字颜色
val textPrimary = Color(0xFF1F1F1F)
val textSecondary = Color(0xFF8A8A8A)
val textLight = Color(0xFFB5B5B5)
