/*
 * Hands clearing of all downloads to the download manager and suspends.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

/**
 * Delete all downloads
 */
internal suspend fun deleteAllDownloads() {
    MusicDownloadManager.deleteAllDownloads()
}
