/*
 * Refresh payload carrying a token, a refreshToken and an integer expiresIn.
 */
package cn.net.rennerex.music.android.data.model

data class RefreshTokenData(
    val token: String,
    val refreshToken: String,
    val expiresIn: Int
)
