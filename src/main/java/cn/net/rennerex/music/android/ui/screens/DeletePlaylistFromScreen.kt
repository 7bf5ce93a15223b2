/*
 * Removes a downloaded playlist by ID via the download manager, suspending the calling coroutine.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

/**
 * Delete playlist
 */
internal suspend fun deletePlaylistFromScreen(playlistId: Int) {
    MusicDownloadManager.deleteDownloadedPlaylist(playlistId)
}
