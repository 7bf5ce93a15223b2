/*
 * Pairs one page of Music items with its Pagination details.
 */
package cn.net.rennerex.music.android.data.model

data class MusicListResponse(
    val list: List<Music>,
    val pagination: Pagination
)
