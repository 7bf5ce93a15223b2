/*
 * Wraps the favorites page with a code and an optional message; data may be null.
 */
package cn.net.rennerex.music.android.data.model

data class PlaylistFavoriteListResponse(
    val code: Int,
    val message: String?,
    val data: PlaylistFavoriteListData?
)
