/*
 * Shows a snackbar saying the app is already up to date and suspends until it is dismissed.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showUpToDateMessage(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("当前已是最新版本")
}
