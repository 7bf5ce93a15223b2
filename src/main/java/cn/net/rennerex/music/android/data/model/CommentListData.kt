/*
 * Pairs a list of comments with a Pagination value.
 */
package cn.net.rennerex.music.android.data.model

data class CommentListData(
    val list: List<Comment>,
    val pagination: Pagination
)
