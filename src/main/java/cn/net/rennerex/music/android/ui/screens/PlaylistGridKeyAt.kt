/*
 * Maps a grid index to the key computed from that element.
 */
package cn.net.rennerex.music.android.ui.screens

class PlaylistGridKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
