/*
 * Defines fixed composable lambdas for an update dialog's buttons and badge, kept as top-level
 * values so callers can pass them directly as slot arguments. Three take a RowScope receiver to
 * fit button content slots, and one takes no receiver.
 */
package cn.net.rennerex.music.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The icon has a null content description, so accessibility services skip it and only the text
 * label that follows is read out.
 */
internal val retryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Download,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text("\u91cd\u8bd5")
}

/**
 * Takes no RowScope receiver, so it can be placed in any composable slot, not only in a row.
 */
internal val forceUpdateBadge: @Composable () -> Unit = {
    Text(
        text = "\u5f3a\u5236\u66f4\u65b0",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = Color(0xFFFF5722),
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
    )
}

/**
 * The RowScope receiver is unused here, but it makes the lambda's type match a button's content
 * slot.
 */
internal val dismissText: @Composable RowScope.() -> Unit = {
    Text("\u7a0d\u540e\u518d\u8bf4")
}

internal val dismissAfterErrorText: @Composable RowScope.() -> Unit = {
    Text("\u53d6\u6d88")
}
