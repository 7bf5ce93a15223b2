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
import kotlinx.coroutines.launch

@Composable
operator fun LazyItemScope.invoke(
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
    val isHighlighted = highlightCommentId != null && comment.id == highlightCommentId
    // Logged out, no user id is passed.
    val currentUserId = if (isLoggedIn.value) SessionManager.currentUserId else null
    // A reply is highlighted only inside the highlighted comment; elsewhere the reply id is
    // dropped.
    val highlightedReplyId = if (isHighlighted) highlightReplyId else null
    // Keyed on comment so the lambda picks up a new comment.id. The parent is always this
    // top-level comment, while commentId may name one of its replies.
    val onReplyToParent = remember(comment) {
        { commentId: Int, nickname: String ->
            replyToParentId.value = comment.id
            replyToCommentId.value = commentId
            replyToNickname.value = nickname
        }
    }
    val onReplyToComment = remember(comment) {
        { commentId: Int, nickname: String ->
            replyToParentId.value = comment.id
            replyToCommentId.value = commentId
            replyToNickname.value = nickname
        }
    }
    val onDeleteComment =
        remember(scope) { { commentId: Int ->
            scope.launch {
                comments.value = comments.value.filter { it.id != commentId }
                // The count is clamped so it never goes below zero.
                totalComments.intValue = maxOf(0, totalComments.intValue - 1)
            }
            // Returning Unit keeps the lambda's type as (Int) -> Unit instead of returning the Job
            // from launch.
            Unit
        } }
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
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f),
    )
}
