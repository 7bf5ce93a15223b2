package cn.net.rennerex.music.android.data.model

/** 连接码验证响应 */
data class ConnectionCodeVerifyResponse(
    val code: Int,
    val message: String?,
    val data: ConnectionCodeData?
)
