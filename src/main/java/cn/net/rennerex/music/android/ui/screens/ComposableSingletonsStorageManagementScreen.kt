/*
 * Holds fixed composable lambdas for the storage management screen as values in one object, so
 * each lambda instance is created once and reused instead of being rebuilt on every recomposition.
 * The receiver types say where each fits: RowScope slots match Material 3 button content, and
 * LazyItemScope matches a lazy list item.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.net.rennerex.music.android.ui.theme.primary

// Shared, state-free composable lambdas used by the storage management screen.
internal object ComposableSingletonsStorageManagementScreen {

    // Back navigation icon.
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回"
        )
    }

    // Bottom spacing at the end of the list.
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(80.dp))
    }

    /**
     * Label for the clean-up action, drawn in the imported primary color with the small body
     * style.
     */
    internal val cleanUpButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "清理",
            color = primary,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Confirm-button label for the clear dialog; it has no explicit color, so it takes the
     * enclosing button's content color.
     */
    internal val clearConfirmText: @Composable RowScope.() -> Unit = {
        Text(text = "确定清理")
    }

    /**
     * Cancel-button label for the same dialog, styled the same way as the confirm label.
     */
    internal val clearCancelText: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /**
     * Dialog icon tinted with the theme's error color; the null content description makes screen
     * readers skip it.
     */
    internal val clearDialogIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DeleteForever,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error
        )
    }
}
