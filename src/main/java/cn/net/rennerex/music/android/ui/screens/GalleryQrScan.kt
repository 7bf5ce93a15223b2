/*
 * Reads a gallery image, decodes a QR code from it, and passes the decoded text to
 * processScannedContent together with the caller's login state holders. If no code is found, it
 * sets an error message and ScanState.ERROR.
 */
package cn.net.rennerex.music.android.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// ========== 从相册选择图片解析二维码 ==========
suspend fun scanGalleryQr(
    context: Context,
    uri: Uri,
    loginCode: MutableState<String?>,
    scanState: MutableState<ScanState>,
    scope: CoroutineScope,
    deviceName: MutableState<String?>,
    deviceType: MutableState<String?>,
    expireSeconds: MutableIntState,
    errorMessage: MutableState<String?>
) {
    val result = decodeQRFromImage(context, uri)
    // A null result from decodeQRFromImage is treated as no QR code found in the picture.
    if (result != null) {
        processScannedContent(loginCode, scanState, scope, deviceName, deviceType, expireSeconds, errorMessage, result)
    } else {
        errorMessage.value = "未识别到二维码，请选择包含云能音乐TV登录二维码的图片"
        scanState.value = ScanState.ERROR
    }
}
