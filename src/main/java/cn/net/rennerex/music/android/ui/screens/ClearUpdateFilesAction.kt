/*
 * Removes update files through clearUpdateFiles, then resets the clearing flag, refreshes the
 * storage figures and shows a confirmation snackbar.
 */
package cn.net.rennerex.music.android.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Helper: clear update files */
suspend fun clearUpdateFilesAction(
    context: Context,
    snackbarHostState: SnackbarHostState,
    isClearing: MutableState<Boolean>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    appTotalSize: MutableState<Long>,
    dataSize: MutableState<Long>,
    updateSize: MutableState<Long>,
    internalTotal: MutableState<Long>,
    internalUsed: MutableState<Long>,
    internalAvailable: MutableState<Long>,
    downloadSize: MutableState<Long>,
    downloadedCount: MutableState<Int>,
    imageCacheSize: MutableState<Long>
) {
    clearUpdateFiles(context)
    // Set to false before the refresh and the suspending snackbar, so the screen leaves its
    // clearing state right after deletion.
    isClearing.value = false
    // updateSize is among the holders passed, so the refresh can report the freed update space.
    refreshStorageInfo(scope, context, isLoading, appTotalSize, dataSize, updateSize, internalTotal, internalUsed, internalAvailable, downloadSize, downloadedCount, imageCacheSize)
    snackbarHostState.showSnackbar("更新安装包已清除")
}
