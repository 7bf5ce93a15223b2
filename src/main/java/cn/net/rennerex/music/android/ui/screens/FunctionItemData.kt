package cn.net.rennerex.music.android.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import cn.net.rennerex.music.android.ui.theme.primary

// 功能项数据类
internal data class FunctionItemData(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val onClick: () -> Unit,
    val iconBackgroundColor: Color = primary.copy(alpha = 0.1f),
    val iconTint: Color = primary,
    val badgeCount: Int = 0
)
