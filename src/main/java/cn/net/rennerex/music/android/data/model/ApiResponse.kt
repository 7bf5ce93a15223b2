/*
 * Generic envelope carrying a numeric code, a message and a payload of type T.
 */
package cn.net.rennerex.music.android.data.model

data class ApiResponse<T>(
    val code: Int,
    val message: String,
    val data: T
)
