/*
 * Deletes one comment on the server and, only when the request succeeds, removes it from the local
 * list and total. It is launched as a coroutine body, and a failure is ignored.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.api.ApiService
import cn.net.rennerex.music.android.data.model.Comment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.yield

internal class DeleteComment(private val commentId: Int, private val comments: MutableState<List<Comment>>, private val totalComments: MutableIntState) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope): Unit = with(scope) {
        val result = ApiService.deleteComment(commentId)

        // Stops here if the coroutine was cancelled during the request, so local state is left
        // unchanged.
        yield()

        result
            .onSuccess {
                removeLocalComment(comments, totalComments, commentId)
            }
    }
}
