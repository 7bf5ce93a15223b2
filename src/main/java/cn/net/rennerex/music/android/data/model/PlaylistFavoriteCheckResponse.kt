/*
 * Wraps the favorite check result with a code and an optional message; data may be null.
 */
package cn.net.rennerex.music.android.data.model

data class PlaylistFavoriteCheckResponse(
    val code: Int,
    val message: String?,
    val data: PlaylistFavoriteCheckData?
)
