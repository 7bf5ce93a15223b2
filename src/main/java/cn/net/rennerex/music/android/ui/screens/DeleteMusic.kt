package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

/**
 * Delete music
 * 
 * @param musicId ID of the music to delete
 */
private suspend fun deleteMusic(musicId: Int) {
    // Unlike deleteMusicAndClearState, this resets no deleting flag after the call.
    MusicDownloadManager.deleteDownloadedMusic(musicId)
}
