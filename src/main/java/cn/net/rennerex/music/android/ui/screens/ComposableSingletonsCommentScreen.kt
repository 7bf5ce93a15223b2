/*
 * Holds composable lambdas as vals of one object, so each lambda instance is created once and the
 * same instance can be passed again as slot content on every recomposition. The receiver types
 * show where each fits: plain lambdas for icon or title slots, RowScope lambdas for button
 * content, and LazyItemScope lambdas for items inside a lazy list. Labels are hard-coded Chinese
 * text rather than string resources.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.net.rennerex.music.android.ui.theme.primary
import cn.net.rennerex.music.android.ui.theme.textSecondary

/**
 * Shared composable slot lambdas used by the comment screen.
 */
internal object ComposableSingletonsCommentScreen {

    /**
     * Sets only Medium weight; size and color come from the surrounding text style of whatever
     * slot receives it.
     */
    val commentTitle: @Composable () -> Unit = { Text("评论", fontWeight = FontWeight.Medium) }
    /**
     * The AutoMirrored arrow flips direction in right-to-left layouts; the second argument is its
     * accessibility content description.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
    }
    /**
     * Shrunk to 16dp from the default 24dp icon size.
     */
    val cancelReplyIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "取消回复", modifier = Modifier.size(16.dp))
    }
    /**
     * The RowScope receiver matches the content slot of Material buttons, which lay their children
     * out in a Row.
     */
    val sendButtonContent: @Composable RowScope.() -> Unit = {
        Text("发送", style = MaterialTheme.typography.labelLarge)
    }
    val retryLabel: @Composable RowScope.() -> Unit = { Text("重试") }
    /**
     * The 16dp padding on all sides of a full-width box gives the 24dp spinner a row 56dp tall (16
     * + 24 + 16), centred horizontally.
     */
    val loadingMoreItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The 2dp stroke keeps the small ring light, and its color comes from the theme's
            // primary value rather than MaterialTheme.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = primary,
                strokeWidth = 2.dp,
            )
        }
    }
    /**
     * Takes up an 8dp slot in the lazy list with no visible content.
     */
    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.dp))
    }
    /**
     * Tinted with textSecondary instead of the inherited content color, at 18dp.
     */
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "删除",
            modifier = Modifier.size(18.dp),
            tint = textSecondary,
        )
    }
    /**
     * The icon has a null description because the following text already names the action; the 4dp
     * spacer separates the two inside the Row.
     */
    val replyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Reply,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("回复", style = MaterialTheme.typography.labelSmall)
    }
    /**
     * Smaller copy of replyButtonContent (10dp icon, 2dp gap, 10sp text) for a tighter layout.
     */
    val compactReplyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Reply,
            contentDescription = null,
            modifier = Modifier.size(10.dp),
        )
        Spacer(modifier = Modifier.width(2.dp))
        Text("回复", style = MaterialTheme.typography.labelSmall, fontSize = 10.sp)
    }
}
