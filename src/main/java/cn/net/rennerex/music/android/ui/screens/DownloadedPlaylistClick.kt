/*
 * Binds a downloaded playlist to a navigation callback as a no-argument function object that can
 * serve as a click handler.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

// ============================================================
// 已下载歌单卡片点击：导航到歌单详情
// ============================================================

class DownloadedPlaylistClick(private val onNavigateToPlaylist: (Int) -> Unit, private val playlist: MusicDownloadManager.DownloadedPlaylist) :
    () -> Unit {

    /**
     * Passes the stored playlistId on unchanged.
     */
    override fun invoke() {
        onNavigateToPlaylist(playlist.playlistId)
    }
}
