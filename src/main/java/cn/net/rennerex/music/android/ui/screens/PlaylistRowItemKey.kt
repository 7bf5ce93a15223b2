/*
 * Turns a per-playlist key function into an index-based one, applying key to items[index].
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.Playlist

class PlaylistRowItemKey(
    private val key: (Playlist) -> Any,
    private val items: List<Playlist>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
