package cn.net.rennerex.music.android.data.model

// 分类
data class Category(
    val id: Int,
    val name: String,
    val cover: String
)
