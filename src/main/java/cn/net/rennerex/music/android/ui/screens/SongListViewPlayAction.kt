/*
 * Builds a play callback that looks up each downloaded entry again, loads the ones it finds as the
 * playlist and starts at the tapped track.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager
import cn.net.rennerex.music.android.player.MusicPlayer

internal fun SongListViewPlayAction(
    downloadedList: List<MusicDownloadManager.DownloadedMusic>,
    onNavigateToPlayer: () -> Unit,
    music: MusicDownloadManager.DownloadedMusic
): () -> Unit = {

    val downloadedMusicList = downloadedList.mapNotNull { downloaded ->
        MusicDownloadManager.getDownloadedMusic(downloaded.musicId)
    }
    val index = downloadedMusicList.indexOfFirst { it.id == music.musicId }
    if (index >= 0) {
        // Entries whose lookup returns null are dropped, so the index counts only found tracks: if
        // the second of three is dropped, the third plays at index 1. If the tapped track is not
        // found, nothing plays and there is no navigation.
        MusicPlayer.getInstance().setPlaylist(downloadedMusicList, index)
        onNavigateToPlayer()
    }
}
