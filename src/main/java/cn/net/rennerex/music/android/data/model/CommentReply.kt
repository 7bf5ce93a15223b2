package cn.net.rennerex.music.android.data.model

/** 评论回复 */
data class CommentReply(
    val id: Int,
    val parent_id: Int,
    val user_id: Int,
    val nickname: String,
    val avatar: String?,
    val reply_to_nickname: String?,
    val reply_to_user_id: Int?,
    val content: String,
    val created_at: String
)
