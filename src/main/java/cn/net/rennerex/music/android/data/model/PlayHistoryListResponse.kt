package cn.net.rennerex.music.android.data.model

/** 播放历史列表响应 */
data class PlayHistoryListResponse(
    val code: Int,
    val message: String,
    val data: PlayHistoryListData?
)
