package cn.net.rennerex.music.android.data.cache

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 删除所有下载 */
internal suspend fun MusicDownloadManager.deleteAllDownloads() = withContext(Dispatchers.IO) {
    // File deletion must come before the list is cleared, since the paths are only read from that
    // list.
    _downloadedMusicList.value.forEach { music ->
        File(music.localMusicPath).delete()
        music.localCoverPath?.let { File(it).delete() }
    }
    _downloadedMusicList.value = emptyList()
    _downloadedPlaylists.value = emptyList()
    _downloadStates.value = emptyMap()

    saveDownloadedList()
    savePlaylistDownloaded()
    calculateTotalSize()
}
