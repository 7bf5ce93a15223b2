package cn.net.rennerex.music.android.data.model

/** 每日推荐数据 */
data class DailyRecommendationData(
    val type: String? = null,
    val playlist: RecommendationPlaylist? = null,
    val list: List<Music>? = null
)
