/*
 * Builds a delete callback that only passes music.musicId to onShowDelete; nothing is removed
 * here.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

internal fun SongListViewDeleteAction(
    onShowDelete: (Int) -> Unit,
    music: MusicDownloadManager.DownloadedMusic
): () -> Unit = {
    onShowDelete(music.musicId)
}
