/*
 * Sends one switch's new value to the server under the "showFavorites" field; only a failed result
 * changes local state.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.api.ApiService

internal suspend fun saveShowFavorites(
    checked: Boolean,
    snackbarHostState: SnackbarHostState,
    showFavorites: MutableState<Boolean>,
) {
    // On success nothing is written here, so the state keeps whatever value it already holds.
    ApiService.updateSinglePrivacyField("showFavorites", checked)
        .onFailure { e ->
            // Revert the switch when the server rejects the change
            showFavorites.value = !checked
            // Falls back to fixed text when the exception has no message, and suspends until the
            // snackbar is dismissed.
            snackbarHostState.showSnackbar(e.message ?: "保存失败")
        }
}
