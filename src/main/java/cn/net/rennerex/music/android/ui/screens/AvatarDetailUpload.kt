/*
 * Uploads a picked image as the new avatar; on success it updates the shown URL, sets a message
 * and passes the URL to the callback, otherwise it sets an error message.
 */
package cn.net.rennerex.music.android.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.api.ApiService

internal suspend fun uploadAvatar(
    context: Context,
    uri: Uri,
    isUploading: MutableState<Boolean>,
    onAvatarSaved: (String) -> Unit,
    avatarUrl: MutableState<String>,
    successMessage: MutableState<String?>,
    errorMessage: MutableState<String?>
) {
    isUploading.value = true
    try {
        // Uses a JPEG type when the resolver reports none for this URI.
        val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
        // The millisecond timestamp makes each name different, and the name ends in .jpg whatever
        // the real type is.
        val fileName = "avatar_${System.currentTimeMillis()}.jpg"
        ApiService.uploadAvatar(uri, fileName, mimeType, context.contentResolver)
            .onSuccess { uploadedUrl ->
                avatarUrl.value = uploadedUrl
                successMessage.value = "头像已更新"
                onAvatarSaved(uploadedUrl)
            }
            .onFailure { errorMessage.value = it.message ?: "上传失败" }
    } catch (e: Exception) {
        errorMessage.value = "上传失败: ${e.message}"
    } finally {
        isUploading.value = false
    }
}
