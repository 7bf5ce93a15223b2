/*
 * Saves the play-history switch as the "showPlayHistory" field, restoring the switch's previous
 * value on a failed result.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.api.ApiService

internal suspend fun saveShowPlayHistory(
    checked: Boolean,
    snackbarHostState: SnackbarHostState,
    showPlayHistory: MutableState<Boolean>,
) {
    // On success the state is left untouched; only the failure branch writes to it.
    ApiService.updateSinglePrivacyField("showPlayHistory", checked)
        .onFailure { e ->
            // Revert the switch when the server rejects the change
            showPlayHistory.value = !checked
            // Falls back to fixed text for a null message, and waits until the snackbar is
            // dismissed before returning.
            snackbarHostState.showSnackbar(e.message ?: "保存失败")
        }
}
