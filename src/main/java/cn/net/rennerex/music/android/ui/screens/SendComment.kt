/*
 * Sends the trimmed input either as a reply, when a reply target is set, or as a new comment on
 * musicId, and mirrors the result in the local list. The input and reply state are read once
 * before the request, so edits made while it runs do not change this send. On success it clears
 * the input and reply state and starts a scroll to the top in the outer scope. On failure it shows
 * a toast. The isSending flag is cleared after both outcomes.
 */
package cn.net.rennerex.music.android.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.Comment
import cn.net.rennerex.music.android.data.model.CommentReply
import cn.net.rennerex.music.android.data.model.UserInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

internal class SendComment(
    private val musicId: Int,
    private val inputText: MutableState<String>,
    private val replyToParentId: MutableState<Int?>,
    private val replyToCommentId: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val currentUser: State<UserInfo?>,
    private val tempCommentIdCounter: MutableIntState,
    private val replyToNickname: MutableState<String?>,
    private val comments: MutableState<List<Comment>>,
    private val totalComments: MutableIntState,
    private val listState: LazyListState,
    private val isSending: MutableState<Boolean>,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope): Unit = with(scope) {
        val content = inputText.value.trim()
        val parentId = replyToParentId.value
        val parentCommentId = replyToCommentId.value

        val result = if (parentId != null) {
            // 回复评论 - 调用 reply API
            ApiService.replyComment(parentId, content)
        } else {
            // 创建新评论 - 调用 comment API
            ApiService.createComment(musicId, content)
        }

        // Stops here if the coroutine was cancelled during the request, before any state changes.
        yield()

        // The created value is read as a Comment and otherwise cast to CommentReply, and its id
        // becomes the counter value that the local insert uses.
        result
            .onSuccess { created ->
                inputText.value = ""
                // 本地条目用服务器返回的 id，之后才能删除它
                tempCommentIdCounter.intValue = (created as? Comment)?.id ?: (created as CommentReply).id

                // 根据类型更新UI
                if (parentId != null) {
                    // 是回复，更新对应父评论的replies列表
                    insertLocalReply(currentUser, tempCommentIdCounter, replyToNickname, comments, parentCommentId ?: parentId, content)
                } else {
                    // Only this path is given totalComments, so replies leave the count unchanged.
                    insertLocalComment(musicId, currentUser, tempCommentIdCounter, comments, totalComments, content)
                }

                // 结束回复状态
                replyToParentId.value = null
                replyToCommentId.value = null
                replyToNickname.value = null
                // 滚到顶显示刚评论
                this@SendComment.scope.launch(block = ScrollToTop(listState))
            }
            .onFailure { Toast.makeText(context, "发送失败：${it.message}", Toast.LENGTH_SHORT).show() }
        // Reached after success and after failure, unless cancellation or the cast above throws
        // first.
        isSending.value = false
    }
}
