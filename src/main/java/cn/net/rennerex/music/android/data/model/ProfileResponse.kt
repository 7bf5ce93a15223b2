/*
 * Wraps UserInfo; unlike the other responses here, message is non-null while data may be null.
 */
package cn.net.rennerex.music.android.data.model

data class ProfileResponse(
    val code: Int,
    val message: String,
    val data: UserInfo?
)
