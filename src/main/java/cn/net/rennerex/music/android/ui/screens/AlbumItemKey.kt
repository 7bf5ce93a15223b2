/*
 * Turns a lazy-list index into a row key by passing the index and that song to the key lambda.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.Music

class AlbumItemKey(
    private val items: List<Music>,
    private val key: (Int, Music) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
