/*
 * Holds one track as an immutable value; play_count defaults to zero, and created_at,
 * category_name, lyrics and reason default to null.
 */
package cn.net.rennerex.music.android.data.model

data class Music(
    val id: Int,
    val title: String,
    val artist: String,
    val album: String?,
    val album_id: Int?,
    val duration: Int,
    val cover: String,
    val url: String,
    val play_count: Int = 0,
    val created_at: String? = null,
    // 分类名称
    val category_name: String? = null,
    // 歌词原文
    val lyrics: String? = null,
    // 推荐理由
    val reason: String? = null
)
