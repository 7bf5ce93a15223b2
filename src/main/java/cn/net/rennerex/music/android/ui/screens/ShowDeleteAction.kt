package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

/**
 * Show delete dialog action
 * 
 * Passes the playlist ID to the onShowDelete callback.
 */
private class ShowDeleteAction(
    private val onShowDelete: (Int) -> Unit,
    private val playlist: MusicDownloadManager.DownloadedPlaylist
) : () -> Unit {
    override fun invoke() {
        // This action deletes nothing itself; it only hands playlistId to onShowDelete.
        onShowDelete(playlist.playlistId)
    }
}
