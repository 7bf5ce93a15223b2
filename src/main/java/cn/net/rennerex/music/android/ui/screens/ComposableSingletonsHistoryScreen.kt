/*
 * Holds fixed composable lambdas for a play-history screen: the clear-history confirmation
 * dialog's title, message and buttons, the back and clear icons, and the login and retry labels.
 * Each is built once as a property of this object, so callers reuse the same lambda instance
 * instead of creating a new one on every recomposition.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.net.rennerex.music.android.ui.theme.textSecondary

object ComposableSingletonsHistoryScreen {
    internal val clearConfirmTitle: @Composable () -> Unit = {
        Text(text = "清空播放历史")
    }

    /**
     * Warns that clearing removes all play history and cannot be undone.
     */
    internal val clearConfirmText: @Composable () -> Unit = {
        Text(text = "确定要清空所有播放历史吗？此操作不可恢复。")
    }

    /**
     * The RowScope receiver lets this lambda fill a Row-scoped content slot, such as a Material3
     * button's content.
     */
    internal val clearConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = "清空")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /**
     * contentDescription is what screen readers announce for the icon, and both icons share the
     * textSecondary tint.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = textSecondary
        )
    }

    /**
     * Its spoken description uses the same clear wording as clearConfirmLabel.
     */
    internal val clearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DeleteSweep,
            contentDescription = "清空",
            tint = textSecondary
        )
    }

    internal val loginLabel: @Composable RowScope.() -> Unit = {
        Text(text = "去登录")
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "重试")
    }
}
