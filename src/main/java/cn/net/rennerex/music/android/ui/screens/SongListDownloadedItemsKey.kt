/*
 * Turns a per-track key function into one that takes an index, looking the track up in items.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.cache.MusicDownloadManager

internal fun SongListDownloadedItemsKey(
    key: (MusicDownloadManager.DownloadedMusic) -> Any,
    items: List<MusicDownloadManager.DownloadedMusic>
): (Int) -> Any = { index -> key(items[index]) }
