/*
 * Clears only the image cache held by CacheManager, then runs the same reset, refresh and snackbar
 * steps as the other clear actions in this package.
 */
package cn.net.rennerex.music.android.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.cache.CacheManager

import kotlinx.coroutines.CoroutineScope

/** Helper: clear image cache */
suspend fun clearImageCacheAction(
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
    // A throw here skips the flag reset, the refresh and the message.
    CacheManager.clearImageCache()
    isClearing.value = false
    // imageCacheSize is passed so the refresh can show the reduced cache size.
    refreshStorageInfo(scope, context, isLoading, appTotalSize, dataSize, updateSize, internalTotal, internalUsed, internalAvailable, downloadSize, downloadedCount, imageCacheSize)
    snackbarHostState.showSnackbar("图片缓存已清除")
}
