package cn.net.rennerex.music.android.data.model

/**
 * Only id, keyword, search_count and rank are required; other fields fall back to defaults.
 */
data class HotSearchItem(
    val id: Int,
    val keyword: String,
    val search_count: Int,
    val user_count: Int = 0,  // number of users who searched this keyword
    val rank: Int,
    val trend: String = "same",
    val category: String = "general",
    val created_at: String? = null,
    val last_search_time: String? = null  // time of the most recent search
)
