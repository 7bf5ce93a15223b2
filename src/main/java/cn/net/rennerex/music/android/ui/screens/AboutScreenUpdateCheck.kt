/*
 * Runs one update check and reports it through Compose states owned by the caller: a busy flag for
 * its duration, then either the found update with the dialog flag raised, or a message for no
 * update or failure.
 */
package cn.net.rennerex.music.android.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.update.UpdateManager

internal suspend fun checkAppUpdate(
    context: Context,
    isCheckingUpdate: MutableState<Boolean>,
    updateCheckResult: MutableState<String?>,
    updateInfo: MutableState<UpdateManager.UpdateInfo?>,
    showUpdateDialog: MutableState<Boolean>
) {
    isCheckingUpdate.value = true
    // Clears the earlier message so an old result is not left on screen during a new check.
    updateCheckResult.value = null

    try {
        UpdateManager.checkForUpdate(context)
            .onSuccess { result ->
                updateInfo.value = result
                showUpdateDialog.value = true
                updateCheckResult.value = null
            }
            .onFailure { error ->
                if (error is UpdateManager.NoUpdateException) {
                    updateCheckResult.value = "已是最新版本"
                } else {
                    updateCheckResult.value = "检查失败：${error.message}"
                }
            }
    } catch (e: Exception) {
        updateCheckResult.value = "检查失败：${e.message}"
    } finally {
        isCheckingUpdate.value = false
    }
}
