/*
 * Wraps a code and a message with comment data that may be null, unlike ApiResponse, whose data is
 * non-null.
 */
package cn.net.rennerex.music.android.data.model

data class CommentListResponse(
    val code: Int,
    val message: String,
    val data: CommentListData?
)
