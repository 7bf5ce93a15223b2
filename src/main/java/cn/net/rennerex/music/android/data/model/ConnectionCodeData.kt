package cn.net.rennerex.music.android.data.model

/** 连接码数据 */
data class ConnectionCodeData(
    val deviceId: String,
    val deviceName: String,
    val userId: Int
)
