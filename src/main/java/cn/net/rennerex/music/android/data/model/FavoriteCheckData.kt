/*
 * Holds a single isFavorited flag as the payload of a favorite check.
 */
package cn.net.rennerex.music.android.data.model

data class FavoriteCheckData(
    val isFavorited: Boolean
)
