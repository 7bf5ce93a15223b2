/*
 * Pairs a list of albums with a Pagination value.
 */
package cn.net.rennerex.music.android.data.model

data class AlbumListResponse(
    val list: List<Album>,
    val pagination: Pagination
)
