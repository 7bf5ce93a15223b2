/*
 * Turns a per-playlist content-type function into an index-based one by looking up items[index].
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.Playlist

class PlaylistRowContentType(
    private val contentType: (Playlist) -> Any?,
    private val items: List<Playlist>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
