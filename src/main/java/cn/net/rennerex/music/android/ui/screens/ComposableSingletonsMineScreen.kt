/*
 * Fixed, parameterless UI pieces: a white 22 dp back arrow, two large-label texts and a faded
 * right chevron. Each reads only constants or the current Material theme, so it can fill any
 * composable slot.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun BackIcon() {
    // Arguments are positional: icon, content description, modifier, then tint, which is fixed
    // white whatever the color scheme.
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        "返回",
        Modifier.size(22.dp),
        Color.White,
    )
}

@Composable
internal fun EditProfileLabel() {
    Text("编辑资料", style = MaterialTheme.typography.labelLarge)
}

@Composable
internal fun LoginLabel() {
    Text("登录", style = MaterialTheme.typography.labelLarge)
}

@Composable
internal fun EnterIcon() {
    // Tint is onSurfaceVariant at half alpha, so the chevron follows the theme but looks
    // secondary.
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        "进入",
        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
    )
}
