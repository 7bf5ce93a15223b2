/*
 * Renders one notification-list row: the CommentNotification at the index as a NotificationItem,
 * then a faint divider. A click sends that item's music id, music title and comment id to the
 * navigation callback.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.net.rennerex.music.android.data.model.CommentNotification

class NotificationItemContent(
    private val items: List<CommentNotification>,
    private val onNavigateToComments: (Int, String, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val notif = items[index]
        NotificationItem(
            notification = notif,
            onClick = {
                onNavigateToComments(notif.music_id, notif.music_title, notif.comment_id)
            },
        )
        // Every row gets one, the last included, inset 16 dp on each side at 8% outline opacity.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.08f)
        )
    }
}
