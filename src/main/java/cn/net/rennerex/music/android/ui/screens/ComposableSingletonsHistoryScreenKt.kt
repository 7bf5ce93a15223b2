package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.net.rennerex.music.android.ui.theme.TextSecondary

@Suppress("TestFunctionName", "FunctionName", "KotlinRedundantDiagnosticSuppress")
object ComposableSingletonsHistoryScreenKt {
    internal val lambda1825783662: @Composable() (() -> Unit) = @Composable {
        Text(text = "清空播放历史")
    }

    internal val lambda1860607599: @Composable() (() -> Unit) = @Composable {
        Text(text = "确定要清空所有播放历史吗？此操作不可恢复。")
    }

    /**
     * The RowScope receiver lets these labels be passed straight in as button content, which
     * Material3 lays out in a Row.
     */
    internal val lambda849715034: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "清空")
    }

    internal val lambda911701993: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "取消")
    }

    /**
     * contentDescription is what screen readers announce for the icon, and both icons share the
     * TextSecondary tint.
     */
    internal val lambda1037133309: @Composable() (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = TextSecondary
        )
    }

    internal val lambda539386991: @Composable() (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.DeleteSweep,
            contentDescription = "清空",
            tint = TextSecondary
        )
    }

    internal val lambda_1837563822: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "去登录")
    }

    internal val lambda_1945694809: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(text = "重试")
    }
}
