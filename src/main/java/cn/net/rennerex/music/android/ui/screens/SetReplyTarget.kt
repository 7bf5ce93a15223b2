/*
 * When a comment is tapped, records the id and name to reply to. It also stores this comment's id
 * as the one that gets the local reply, and SendComment reads these three states on its next run.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.model.Comment

internal class SetReplyTarget(private val comment: Comment, private val replyToParentId: MutableState<Int?>, private val replyToCommentId: MutableState<Int?>, private val replyToNickname: MutableState<String?>) : (Int, String) -> Unit {
    override operator fun invoke(replyToId: Int, replyToName: String) {
        replyToParentId.value = replyToId
        replyToCommentId.value = comment.id
        replyToNickname.value = replyToName
    }
}
