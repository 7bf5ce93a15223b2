package cn.net.rennerex.music.android.data.model

// ==================== 收藏相关模型 ====================

data class FavoriteItem(
    val id: Int,
    val music_id: Int,
    val music_title: String,
    val music_artist: String,
    val music_cover: String,
    val music_url: String,
    val music_duration: Int,
    val music_album: String?,
    val created_at: String
)
