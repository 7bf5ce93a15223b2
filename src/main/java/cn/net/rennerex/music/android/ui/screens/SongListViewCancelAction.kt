/*
 * Builds a callback that, when invoked, cancels the download whose id is state.musicId.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

internal fun SongListViewCancelAction(state: MusicDownloadManager.DownloadState): () -> Unit = { MusicDownloadManager.cancelDownload(state.musicId) }
