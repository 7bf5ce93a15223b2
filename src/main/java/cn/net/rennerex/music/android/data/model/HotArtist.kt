/*
 * Holds one artist's totals of plays and songs, plus an optional cover and an optional sample URL.
 */
package cn.net.rennerex.music.android.data.model

data class HotArtist(
    val name: String,
    val total_play_count: Long,
    val song_count: Int,
    val cover: String?,
    val sample_url: String?
)
