package cn.net.rennerex.music.android.data.cache

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 删除下载的歌单 */
internal suspend fun MusicDownloadManager.deleteDownloadedPlaylist(playlistId: Int) = withContext(Dispatchers.IO) {
    val playlist = _downloadedPlaylists.value.find { it.playlistId == playlistId } ?: return@withContext

    // Ids are converted with toInt() to match musicId, and ids with no downloaded entry are
    // skipped.
    playlist.musicIds.forEach { musicId ->
        val music = _downloadedMusicList.value.find { it.musicId == musicId.toInt() }
        if (music != null) {
            File(music.localMusicPath).delete()
            music.localCoverPath?.let { File(it).delete() }
            removeFromDownloadedList(musicId.toInt())
        }
    }

    // The playlist entry is dropped even when none of its tracks were found.
    _downloadedPlaylists.value = _downloadedPlaylists.value.filter { it.playlistId != playlistId }
    savePlaylistDownloaded()
}
