/*
 * Wraps a single flag saying whether a playlist is favorited.
 */
package cn.net.rennerex.music.android.data.model

data class PlaylistFavoriteCheckData(
    val isFavorited: Boolean
)
