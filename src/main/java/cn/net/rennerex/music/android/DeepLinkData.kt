package cn.net.rennerex.music.android

/**
 * Deep Link 数据
 */
data class DeepLinkData(
    val type: String,  // "music", "playlist"
    val id: Int
)
