/*
 * Holds one comment with its user's nickname and avatar; likes and reply_count default to 0 and
 * replies to null.
 */
package cn.net.rennerex.music.android.data.model

data class Comment(
    val id: Int,
    val music_id: Int,
    val user_id: Int,
    val nickname: String,
    val avatar: String?,
    val content: String,
    val likes: Int = 0,
    val reply_count: Int = 0,
    val created_at: String,
    val replies: List<CommentReply>? = null
)
