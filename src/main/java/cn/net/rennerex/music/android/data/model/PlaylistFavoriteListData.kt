/*
 * Holds one page of favorited playlists together with its Pagination.
 */
package cn.net.rennerex.music.android.data.model

data class PlaylistFavoriteListData(
    val list: List<Playlist>,
    val pagination: Pagination
)
