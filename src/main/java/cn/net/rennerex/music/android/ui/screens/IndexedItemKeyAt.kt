/*
 * Wraps an (index, Music) key function as an index-only lookup over the given list.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.Music

class IndexedItemKeyAt(
    private val key: (Int, Music) -> Any,
    private val items: List<Music>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
