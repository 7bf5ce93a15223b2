/*
 * Sends the leaderboard switch's new value as the "showOnLeaderboard" field; a failed save puts
 * the old value back and shows an error.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.api.ApiService

internal suspend fun saveShowOnLeaderboard(
    checked: Boolean,
    snackbarHostState: SnackbarHostState,
    showOnLeaderboard: MutableState<Boolean>,
) {
    // Success writes nothing here, so the caller's state already holds the displayed value.
    ApiService.updateSinglePrivacyField("showOnLeaderboard", checked)
        .onFailure { e ->
            // Revert the switch when the server rejects the change
            showOnLeaderboard.value = !checked
            // Shows fixed text for a null message, and this call suspends until the snackbar is
            // dismissed.
            snackbarHostState.showSnackbar(e.message ?: "保存失败")
        }
}
