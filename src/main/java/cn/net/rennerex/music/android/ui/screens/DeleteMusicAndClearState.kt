/*
 * Deletes one downloaded track by ID, then resets the caller's deleting flag.
 */
package cn.net.rennerex.music.android.ui.screens

import androidx.compose.runtime.MutableState

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

/**
 * Delete music and clear the deleting state
 */
internal suspend fun deleteMusicAndClearState(musicId: Int, isDeleting: MutableState<Boolean>) {
    MusicDownloadManager.deleteDownloadedMusic(musicId)
    // Skipped if the deletion throws, leaving the flag true.
    isDeleting.value = false
}
