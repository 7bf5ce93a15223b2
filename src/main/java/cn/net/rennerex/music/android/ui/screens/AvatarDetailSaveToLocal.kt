/*
 * Saves the current avatar image to the device gallery, turning its stored path into a full URL
 * first and reporting the outcome through states the caller owns.
 */
package cn.net.rennerex.music.android.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.api.ApiService

internal suspend fun saveAvatarLocally(
    context: Context,
    isSaving: MutableState<Boolean>,
    avatarUrl: MutableState<String>,
    successMessage: MutableState<String?>,
    errorMessage: MutableState<String?>
) {
    isSaving.value = true
    try {
        val fullUrl = ApiService.getFullUrl(avatarUrl.value)
        saveAvatarToGallery(context, fullUrl)
        successMessage.value = "已保存到相册"
    } catch (e: Exception) {
        errorMessage.value = "保存失败: ${e.message}"
    } finally {
        // Runs after success and failure alike, so the saving flag is lowered either way.
        isSaving.value = false
    }
}
