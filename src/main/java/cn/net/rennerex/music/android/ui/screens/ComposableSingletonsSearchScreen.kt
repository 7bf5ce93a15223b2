/*
 * Holds the search screen's fixed icons and text labels as composable lambdas kept in object
 * properties, so each is created once and every reference gets the same instance. The plain
 * lambdas are for slots that take a single icon. The RowScope lambdas are for slots that lay their
 * children out in a row, such as button content. Styling comes from the theme colors primary and
 * textSecondary, with 18dp icons and 12–14sp text.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textSecondary

internal object ComposableSingletonsSearchScreen {
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
    }
    internal val clearInputIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Clear, "清除", modifier = Modifier.size(18.dp), tint = textSecondary)
    }
    /**
     * Draws nothing, so a slot given this lambda stays blank while still receiving a non-null
     * lambda.
     */
    internal val emptyDivider: @Composable () -> Unit = { }
    /**
     * The enclosing RowScope places an 18dp icon, a 4dp gap and the text side by side, in that
     * order.
     */
    internal val clearHistoryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.DeleteSweep, "清空",
            modifier = Modifier.size(18.dp),
            tint = textSecondary,
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("清空", color = textSecondary, fontSize = 14.sp)
    }
    internal val scanIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.QrCodeScanner, "扫一扫",
            tint = primary,
        )
    }
    internal val removeHistoryIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "删除", modifier = Modifier.size(18.dp), tint = textSecondary)
    }
    /**
     * Uses a hard-coded color literal rather than a theme color, unlike the other labels in this
     * object.
     */
    internal val deleteAllLabel: @Composable RowScope.() -> Unit = {
        Text("一键删除", color = Color(0xFFFF4444), fontSize = 12.sp)
    }
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text("完成", color = primary, fontSize = 12.sp)
    }
    internal val manageLabel: @Composable RowScope.() -> Unit = {
        Text("管理", color = textSecondary, fontSize = 12.sp)
    }
}
