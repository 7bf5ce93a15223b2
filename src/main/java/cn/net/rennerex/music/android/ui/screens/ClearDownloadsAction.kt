/*
 * Deletes every downloaded track through MusicDownloadManager. It then resets the clearing flag,
 * passes the screen's state holders to refreshStorageInfo and shows a confirmation snackbar.
 */
package cn.net.rennerex.music.android.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

import kotlinx.coroutines.CoroutineScope

/** Helper: clear downloaded music */
suspend fun clearDownloadsAction(
    snackbarHostState: SnackbarHostState,
    isClearing: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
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
    MusicDownloadManager.deleteAllDownloads()
    // Cleared before the snackbar call, since showSnackbar suspends until the message is
    // dismissed.
    isClearing.value = false
    // downloadSize and downloadedCount are among the holders passed, so the refresh can reflect
    // the emptied downloads.
    refreshStorageInfo(scope, context, isLoading, appTotalSize, dataSize, updateSize, internalTotal, internalUsed, internalAvailable, downloadSize, downloadedCount, imageCacheSize)
    snackbarHostState.showSnackbar("已下载音乐已清除")
}
