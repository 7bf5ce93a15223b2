/*
 * Holds the privacy settings screen's reusable composable pieces as stored lambda values: the top
 * bar title, the back arrow icon and the retry button content. Because each is a val on an object,
 * callers receive the same lambda instance on every recomposition instead of a new one each time.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPrivacySettingsScreen {

    val privacySettingsTitle: @Composable () -> Unit =
        @Composable {
            Text("隐私设置", fontWeight = FontWeight.Medium)
        }

    val backIcon: @Composable () -> Unit =
        @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }

    /**
     * The RowScope receiver means this lambda fits a row-based content slot, such as a button's
     * content. The icon's null description leaves the label as the only text that accessibility
     * services read.
     */
    val retryButtonContent: @Composable (RowScope.() -> Unit) =
        @Composable {
            Icon(Icons.Filled.Refresh, contentDescription = null)
            //带一个图标和一个文本
            Spacer(Modifier.width(8.dp))
            Text("重试")
        }
}
