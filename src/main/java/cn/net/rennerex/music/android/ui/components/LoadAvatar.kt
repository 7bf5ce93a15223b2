/*
 * Turns a media-picker result into avatar bytes and reports any failure through a shared error
 * state rather than throwing.
 */
package cn.net.rennerex.music.android.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState

// Reads the picked image and hands its bytes on under a timestamped file name.
internal suspend fun loadAvatar(
    context: Context,
    result: MediaPickerResult,
    onAvatarSelected: (ByteArray, String) -> Unit, showError: MutableState<String?>
) {
    try {
        // The cast expects a Success result; any other result throws, and the catch below turns
        // that into an error message.
        val inputStream = context.contentResolver.openInputStream((result as MediaPickerResult.Success).uri)
            ?: throw Exception("无法读取图片")

        // use closes the stream even if reading fails, and the whole image is held in memory.
        val bytes = inputStream.use { it.readBytes() }
        val fileName = "avatar_${System.currentTimeMillis()}.jpg"

        onAvatarSelected(bytes, fileName)
    } catch (e: Exception) {
        // On failure onAvatarSelected is not called, so showError is the caller's only signal.
        showError.value = "图片处理失败: ${e.message}"
    }
}
