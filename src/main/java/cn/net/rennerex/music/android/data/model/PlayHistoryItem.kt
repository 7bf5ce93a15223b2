/*
 * Records one play of a track with its title, artist, cover, url and duration; played_at_ts
 * defaults to 0L.
 */
package cn.net.rennerex.music.android.data.model

data class PlayHistoryItem(
    val id: Int,
    val music_id: Int,
    val music_title: String,
    val music_artist: String,
    val music_cover: String,
    val music_url: String,
    val music_duration: Int,
    val played_at: String,
    val played_at_ts: Long = 0L,
    val created_at: String?
)
