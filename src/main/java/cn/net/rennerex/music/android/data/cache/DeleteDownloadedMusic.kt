package cn.net.rennerex.music.android.data.cache

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 删除已下载的音乐 */
internal suspend fun MusicDownloadManager.deleteDownloadedMusic(musicId: Int) = withContext(Dispatchers.IO) {
    // An id not in the downloaded list deletes and changes nothing.
    val music = _downloadedMusicList.value.find { it.musicId == musicId } ?: return@withContext
    File(music.localMusicPath).delete()
    music.localCoverPath?.let { File(it).delete() }

    removeFromDownloadedList(musicId)
    // Reset to a state holding only the id, other fields at defaults.
    updateDownloadState(musicId, DownloadState(musicId = musicId))
}
