/*
 * Maps a grid index to the content type computed from that element.
 */
package cn.net.rennerex.music.android.ui.screens

class PlaylistGridTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
