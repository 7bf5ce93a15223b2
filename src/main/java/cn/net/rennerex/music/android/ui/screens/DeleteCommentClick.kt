/*
 * Turns a tapped comment id into a DeleteComment run as its own coroutine in the held scope, so
 * the click handler returns at once.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.model.Comment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteCommentClick(private val scope: CoroutineScope, private val comments: MutableState<List<Comment>>, private val totalComments: MutableIntState) : (Int) -> Unit {
    override operator fun invoke(commentId: Int) {
        scope.launch(block = DeleteComment(commentId, comments, totalComments))
    }
}
