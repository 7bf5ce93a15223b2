/*
 * A back arrow with a content description; size and tint come from Icon's defaults.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun PlayerSettingsBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
}
