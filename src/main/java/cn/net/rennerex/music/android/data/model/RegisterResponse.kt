/*
 * Registration response that reuses LoginData as its nullable payload, beside code and message.
 */
package cn.net.rennerex.music.android.data.model

data class RegisterResponse(
    val code: Int,
    val message: String,
    val data: LoginData?
)
