package cn.net.rennerex.music.android.data.cache

import cn.net.rennerex.music.android.data.model.Music

/**
 * 下载歌单（异步）
 */
suspend fun MusicDownloadManager.downloadPlaylistAsync(
    playlistId: Int,
    musicList: List<Music>,
    playlistName: String,
    playlistCover: String? = null,
    description: String? = null,
    onProgress: (completed: Int, total: Int) -> Unit,
    onComplete: (() -> Unit)? = null
) {
    downloadPlaylist(playlistId, musicList, playlistName, playlistCover, description, onProgress)
    // onComplete runs only after downloadPlaylist returns normally. It is skipped if that call
    // throws.
    onComplete?.invoke()
}
