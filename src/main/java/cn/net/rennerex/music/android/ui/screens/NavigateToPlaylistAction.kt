package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

/**
 * Navigate to playlist action
 * 
 * Passes the playlist ID to the onNavigateToPlaylist callback.
 */
private class NavigateToPlaylistAction(
    private val onNavigateToPlaylist: (Int) -> Unit,
    private val playlist: MusicDownloadManager.DownloadedPlaylist
) : () -> Unit {
    override fun invoke() {
        // Only playlistId is forwarded, so the callback never receives the playlist object itself.
        onNavigateToPlaylist(playlist.playlistId)
    }
}
