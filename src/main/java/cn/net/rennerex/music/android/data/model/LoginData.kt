/*
 * Bundles the logged-in user with an access token, a refresh token and an integer expiry value.
 */
package cn.net.rennerex.music.android.data.model

data class LoginData(
    val user: UserInfo,
    val token: String,
    val refreshToken: String,
    val expiresIn: Int
)
