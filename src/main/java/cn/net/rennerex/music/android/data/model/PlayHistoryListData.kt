package cn.net.rennerex.music.android.data.model

/** 播放历史列表数据 */
data class PlayHistoryListData(
    val list: List<PlayHistoryItem>,
    val pagination: Pagination
)
