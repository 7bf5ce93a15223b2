/*
 * Status code and nullable message wrapping nullable QR parse data.
 */
package cn.net.rennerex.music.android.data.model

data class QRCodeParseResponse(
    val code: Int,
    val message: String?,
    val data: QRCodeParseData?
)
