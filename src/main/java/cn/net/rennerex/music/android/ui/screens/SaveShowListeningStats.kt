/*
 * Saves only the "showListeningStats" privacy field, and undoes the local switch state if the save
 * fails.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.api.ApiService

internal suspend fun saveShowListeningStats(
    checked: Boolean,
    snackbarHostState: SnackbarHostState,
    showListeningStats: MutableState<Boolean>,
) {
    // Only the failure branch touches showListeningStats, so a successful save leaves it exactly
    // as it was.
    ApiService.updateSinglePrivacyField("showListeningStats", checked)
        .onFailure { e ->
            // Revert the switch when the server rejects the change
            showListeningStats.value = !checked
            // Uses fixed text when the exception message is null; showSnackbar holds this
            // coroutine until the snackbar goes away.
            snackbarHostState.showSnackbar(e.message ?: "保存失败")
        }
}
