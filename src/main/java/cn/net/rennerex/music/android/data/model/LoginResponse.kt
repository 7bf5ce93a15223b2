/*
 * Wraps a status code and a message that cannot be null around login data that may be null.
 */
package cn.net.rennerex.music.android.data.model

data class LoginResponse(
    val code: Int,
    val message: String,
    val data: LoginData?
)
