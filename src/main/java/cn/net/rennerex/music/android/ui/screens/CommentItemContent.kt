/*
 * Renders one row of a lazy comment list. It picks the comment at index i, decides whether that
 * comment and one of its replies are highlighted, and builds remembered click handlers. The
 * handlers are given the caller's shared reply-target states and the comment list and count. It
 * then draws the comment and a faint divider under it.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.net.rennerex.music.android.data.model.Comment
import cn.net.rennerex.music.android.data.preferences.SessionManager

import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.CommentItemContent(
    items: List<Comment>,
    i: Int,
    highlightCommentId: Int?,
    highlightReplyId: Int?,
    scope: CoroutineScope,
    isLoggedIn: State<Boolean>,
    replyToParentId: MutableState<Int?>,
    replyToCommentId: MutableState<Int?>,
    replyToNickname: MutableState<String?>,
    comments: MutableState<List<Comment>>,
    totalComments: MutableIntState,
) {
    // i must lie within items.indices, or this throws.
    val comment = items[i]
    // A null highlightCommentId leaves every row unhighlighted.
    val isHighlighted = highlightCommentId != null && comment.id == highlightCommentId
    // When logged out, null is passed as the user id regardless of what SessionManager holds.
    val currentUserId = if (isLoggedIn.value) SessionManager.currentUserId else null
    // Example: with highlightCommentId 5 and highlightReplyId 12, row 5 gets 12 and every other
    // row gets null.
    val highlightedReplyId = if (isHighlighted) highlightReplyId else null
    // Keyed on comment so the handler picks up a new comment. The clicked id goes to the API as
    // parent, while this top-level comment is where the local reply appears.
    val onReplyToParent = remember(comment) { SetReplyTarget(comment, replyToParentId, replyToCommentId, replyToNickname) }
    // It gets the same three reply-target states as onReplyToParent, so both handlers write where
    // the caller reads.
    val onReplyToComment = remember(comment) { SetReplyTargetByReply(comment, replyToParentId, replyToCommentId, replyToNickname) }
    // 先请求服务器删除，成功后再从本地列表移除
    val onDeleteComment = remember(scope) { DeleteCommentClick(scope, comments, totalComments) }
    // Captures nothing, so it is remembered once without keys
    val onEmptyClick = remember { { _: Int, _: String ->
        } }

    CommentItem(
        comment = comment,
        currentUserId = currentUserId,
        isHighlighted = isHighlighted,
        highlightReplyId = highlightedReplyId,
        onReplyToParent = onReplyToParent,
        onReplyToComment = onReplyToComment,
        onDeleteComment = onDeleteComment,
        onEmptyClick = onEmptyClick,
    )
    // The divider is inset 16dp on each side, using the outline color at 10% opacity.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f),
    )
}
