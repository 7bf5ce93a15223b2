/*
 * Adapts a per-playlist content-type function into an index-based lookup for lazy list content
 * types.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.Playlist

class PlaylistItemContentTypeAt(
    private val contentType: (Playlist) -> Any?,
    private val items: List<Playlist>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
