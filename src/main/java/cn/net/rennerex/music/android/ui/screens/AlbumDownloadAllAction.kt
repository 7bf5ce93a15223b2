/*
 * Downloads every song in the list one at a time, each call finishing before the next starts, then
 * clears the downloading flag.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState
import cn.net.rennerex.music.android.data.cache.MusicDownloadManager
import cn.net.rennerex.music.android.data.model.Music

class AlbumDownloadAllAction(
    private val musics: List<Music>,
    private val isDownloading: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        for (music in musics) {
            MusicDownloadManager.downloadMusic(music)
        }
        isDownloading.value = false
    }
}
