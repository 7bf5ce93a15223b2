/*
 * Wraps a favorite list with a code and message; data may be null.
 */
package cn.net.rennerex.music.android.data.model

data class FavoriteListResponse(
    val code: Int,
    val message: String,
    val data: FavoriteListData?
)
