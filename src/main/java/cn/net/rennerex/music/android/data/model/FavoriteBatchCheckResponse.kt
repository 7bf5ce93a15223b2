package cn.net.rennerex.music.android.data.model

/** 批量收藏检查响应 */
data class FavoriteBatchCheckResponse(
    val code: Int,
    val message: String,
    val data: FavoriteBatchCheckData?
)
