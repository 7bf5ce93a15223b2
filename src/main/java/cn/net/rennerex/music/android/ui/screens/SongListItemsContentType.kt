/*
 * Turns a per-state content type function into one that takes an index, so each index maps to
 * contentType(items[index]).
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

internal fun SongListItemsContentType(
    contentType: (MusicDownloadManager.DownloadState) -> Any?,
    items: List<MusicDownloadManager.DownloadState>
): (Int) -> Any? = { index -> contentType(items[index]) }
