package cn.net.rennerex.music.android.data.model

/** 通知列表响应 */
data class NotificationListResponse(
    val code: Int,
    val message: String?,
    val data: List<CommentNotification>?
)
