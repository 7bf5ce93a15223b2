/*
 * Saves the current background image to the gallery, raising a busy flag while it runs and
 * reporting the outcome through Compose state messages.
 */
package cn.net.rennerex.music.android.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.api.ApiService

/**
 * 保存背景图到本地
 */
internal suspend fun saveBackgroundToLocal(
    context: Context,
    isSaving: MutableState<Boolean>,
    backgroundUrl: MutableState<String>,
    successMessage: MutableState<String>,
    errorMessage: MutableState<String>
) {
    isSaving.value = true
    try {
        val fullUrl = ApiService.getFullUrl(backgroundUrl.value)
        saveBgToGallery(context, fullUrl)
        successMessage.value = "已保存到相册"
    } catch (e: Exception) {
        errorMessage.value = "保存失败: ${e.message}"
    } finally {
        // Cleared in finally so the busy flag drops after both success and failure.
        isSaving.value = false
    }
}
