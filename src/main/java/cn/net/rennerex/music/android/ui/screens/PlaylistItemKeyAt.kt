/*
 * Adapts a per-playlist key function into an index-based key lookup over the same items list.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.Playlist

class PlaylistItemKeyAt(
    private val key: (Playlist) -> Any,
    private val items: List<Playlist>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
