/*
 * Holds one album's details, where song_count and play_count default to 0 and created_at and
 * musicList default to null when absent.
 */
package cn.net.rennerex.music.android.data.model

data class Album(
    val id: Int,
    val name: String,
    val artist: String,
    val description: String?,
    val cover: String,
    val release_date: String?,
    val genre: String?,
    val language: String?,
    val song_count: Int = 0,
    val play_count: Int = 0,
    val created_at: String? = null,
    val musicList: List<Music>? = null
)
