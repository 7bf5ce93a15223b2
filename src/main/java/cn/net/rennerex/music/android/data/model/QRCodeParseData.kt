/*
 * QR parse result with a validity flag, optional device details and a reason, where the expiry
 * defaults to zero.
 */
package cn.net.rennerex.music.android.data.model

data class QRCodeParseData(
    val valid: Boolean,
    val deviceName: String? = null,
    val deviceType: String? = null,
    val expireInSeconds: Int = 0,
    val reason: String? = null
)
