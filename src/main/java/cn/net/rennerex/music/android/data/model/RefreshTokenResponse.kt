/*
 * Refresh response with a status code, a non-null message and a nullable RefreshTokenData payload.
 */
package cn.net.rennerex.music.android.data.model

data class RefreshTokenResponse(
    val code: Int,
    val message: String,
    val data: RefreshTokenData?
)
