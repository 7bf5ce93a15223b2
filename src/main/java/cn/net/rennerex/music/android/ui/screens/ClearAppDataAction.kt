/*
 * Clears app data, then the data caches, then the image cache, in that order; after that it resets
 * the clearing flag, refreshes the storage figures and shows a snackbar.
 */
package cn.net.rennerex.music.android.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.cache.CacheManager
import cn.net.rennerex.music.android.data.cache.clearAllDataCaches

import kotlinx.coroutines.CoroutineScope

/** Helper: clear all app data */
suspend fun clearAppDataAction(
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
    // If any clear call throws, every later step is skipped, so isClearing keeps its value and no
    // snackbar appears.
    clearAppData(context)
    clearAllDataCaches()
    CacheManager.clearImageCache()
    // The flag is reset before showSnackbar, which suspends until the message is dismissed, so the
    // flag does not stay set while the message is shown.
    isClearing.value = false
    refreshStorageInfo(scope, context, isLoading, appTotalSize, dataSize, updateSize, internalTotal, internalUsed, internalAvailable, downloadSize, downloadedCount, imageCacheSize)
    snackbarHostState.showSnackbar("应用数据已清除")
}
