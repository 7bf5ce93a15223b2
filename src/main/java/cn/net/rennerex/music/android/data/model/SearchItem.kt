package cn.net.rennerex.music.android.data.model

/**
 * 搜索结果条目，歌曲、专辑、歌单共用；type 为 "music"/"album"/"playlist"。
 */
data class SearchItem(
    val id: Int,
    val title: String,
    val artist: String?,
    val duration: Int?,
    val cover: String,
    val play_count: Int,
    val type: String
)
