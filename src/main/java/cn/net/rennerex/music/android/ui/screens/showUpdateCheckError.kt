/*
 * Shows a snackbar that puts an update-check failure label before the given error text and
 * suspends until it is dismissed.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showUpdateCheckError(snackbarHostState: SnackbarHostState, error: String) {
    snackbarHostState.showSnackbar("检查更新失败: $error")
}
