/*
 * Holds one playlist, where only id, name, description and cover are required; the other fields
 * default to zero or null.
 */
package cn.net.rennerex.music.android.data.model

data class Playlist(
    val id: Int,
    val name: String,
    val description: String?,
    val cover: String,
    val play_count: Int = 0,
    val created_at: String? = null,
    val user_id: Int? = null,
    val nickname: String? = null,
    val musicList: List<Music>? = null
)
