/*
 * Parameterless pieces: a medium-weight title, a back arrow, two plain labels and a 16 dp vertical
 * gap.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun NotificationsTitle() {
    Text("消息通知", fontWeight = FontWeight.Medium)
}

@Composable
internal fun NotificationsBackIcon() {
    // With no size or tint given, Icon uses its default size and the surrounding content color.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}

@Composable
internal fun MarkAllReadLabel() {
    Text("全部已读")
}

@Composable
internal fun RetryLabel() {
    Text("重试")
}

@Composable
internal fun ItemSpacer() {
    // Draws nothing; it only takes 16 dp of height between neighbours.
    Spacer(Modifier.height(16.dp))
}
