/*
 * Uploads an image picked by URI as the new background, updating the shown URL, notifying the
 * caller and setting a success or error message, with a busy flag raised throughout.
 */
package cn.net.rennerex.music.android.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.api.ApiService

/**
 * 从 URI 上传背景图
 */
internal suspend fun uploadBackgroundFromUri(
    context: Context,
    uri: Uri,
    isUploading: MutableState<Boolean>,
    onBackgroundSaved: (String) -> Unit,
    backgroundUrl: MutableState<String>,
    successMessage: MutableState<String>,
    errorMessage: MutableState<String>
) {
    isUploading.value = true
    try {
        // Falls back to image/jpeg when the resolver reports no type.
        val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
        val fileName = "background_${System.currentTimeMillis()}.jpg"

        // A failed Result stores its own message, or 上传失败 if it has none, while exceptions thrown
        // here get the prefixed message below instead.
        ApiService.uploadBackground(uri, fileName, mimeType, context.contentResolver).fold(
            onSuccess = { url ->
                backgroundUrl.value = url
                successMessage.value = "背景图已更新"
                onBackgroundSaved(url)
            },
            onFailure = { e -> errorMessage.value = e.message ?: "上传失败" }
        )
    } catch (e: Exception) {
        errorMessage.value = "上传失败: ${e.message}"
    } finally {
        isUploading.value = false
    }
}
