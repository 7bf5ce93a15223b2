package cn.net.rennerex.music.android.data.model

/** 批量收藏检查数据 */
data class FavoriteBatchCheckData(
    val favorites: Map<Int, Boolean>
)
