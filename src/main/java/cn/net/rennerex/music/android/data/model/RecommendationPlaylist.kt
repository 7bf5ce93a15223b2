/*
 * Playlist summary whose play_count and music_count default to zero.
 */
package cn.net.rennerex.music.android.data.model

data class RecommendationPlaylist(
    val id: Int,
    val name: String,
    val cover: String,
    val play_count: Int = 0,
    val music_count: Int = 0
)
