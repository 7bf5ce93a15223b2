/*
 * Holds a page of playlists with its Pagination, with no code or message around it.
 */
package cn.net.rennerex.music.android.data.model

data class PlaylistListResponse(
    val list: List<Playlist>,
    val pagination: Pagination
)
