/*
 * Wraps the manager's playlist deletion, usable only within this file, and suspends until it
 * finishes.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

/**
 * Delete playlist from menu
 */
private suspend fun deletePlaylistFromMenu(playlistId: Int) {
    MusicDownloadManager.deleteDownloadedPlaylist(playlistId)
}
