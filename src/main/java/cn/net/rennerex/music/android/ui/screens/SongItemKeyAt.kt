/*
 * Turns a key function that takes both the position and the song into an index-based key lookup.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.FavoriteItem

class SongItemKeyAt(
    private val key: (Int, FavoriteItem) -> Any,
    private val items: List<FavoriteItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
