package cn.net.rennerex.music.android.data.model

// ========== 评论通知 ==========

/** 评论通知 */
data class CommentNotification(
    val id: Int,
    val from_user_id: Int,
    val from_nickname: String,
    val from_avatar: String?,
    val comment_id: Int,
    val music_id: Int,
    val music_title: String,
    val type: String,
    val content: String,       // 评论/回复内容
    val is_read: Boolean,
    val created_at: String
)
