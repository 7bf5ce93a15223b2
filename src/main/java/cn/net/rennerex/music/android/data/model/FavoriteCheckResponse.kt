/*
 * Wraps a favorite-check result with a code and message; data may be null.
 */
package cn.net.rennerex.music.android.data.model

data class FavoriteCheckResponse(
    val code: Int,
    val message: String,
    val data: FavoriteCheckData?
)
