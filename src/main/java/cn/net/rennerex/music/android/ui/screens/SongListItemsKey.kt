/*
 * Wraps a per-state key function so it can be called with an index into items.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

internal fun SongListItemsKey(
    key: (MusicDownloadManager.DownloadState) -> Any,
    items: List<MusicDownloadManager.DownloadState>
): (Int) -> Any = { index -> key(items[index]) }
