/*
 * Sets the same three reply states as SetReplyTarget, for a reply shown under a comment. The given
 * id and name become the target, while the local reply still goes under the outer comment's id.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.model.Comment

internal class SetReplyTargetByReply(private val comment: Comment, private val replyToParentId: MutableState<Int?>, private val replyToCommentId: MutableState<Int?>, private val replyToNickname: MutableState<String?>) : (Int, String) -> Unit {
    override operator fun invoke(replyToId: Int, replyToName: String) {
        replyToParentId.value = replyToId
        replyToCommentId.value = comment.id
        replyToNickname.value = replyToName
    }
}
