/*
 * Turns a per-track content type function into one that takes an index, reading items[index] on
 * each call.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

internal fun SongListDownloadedItemsContentType(
    contentType: (MusicDownloadManager.DownloadedMusic) -> Any?,
    items: List<MusicDownloadManager.DownloadedMusic>
): (Int) -> Any? = { index -> contentType(items[index]) }
