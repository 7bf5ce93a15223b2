package cn.net.rennerex.music.android.data.remote

// ==================== WebSocket实时通知 ====================

data class WsNotificationData(
    val id: Int = 0,
    val from_user_id: Int = 0,
    val from_nickname: String = "",
    val from_avatar: String? = null,
    val comment_id: Int = 0,
    val music_id: Int = 0,
    val music_title: String = "",
    val content: String = "",
    val created_at: String = ""
)
