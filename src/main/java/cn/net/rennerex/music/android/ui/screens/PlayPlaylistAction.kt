package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

/**
 * Play playlist action
 * 
 * Passes the playlist to the onPlayPlaylist callback.
 */
private class PlayPlaylistAction(
    private val onPlayPlaylist: (MusicDownloadManager.DownloadedPlaylist) -> Unit,
    private val playlist: MusicDownloadManager.DownloadedPlaylist
) : () -> Unit {
    override fun invoke() {
        // The whole playlist object is passed, not just its ID as in the other actions.
        onPlayPlaylist(playlist)
    }
}
