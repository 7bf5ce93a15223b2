/*
 * Content type lookup that returns null for every index, though it still reads items[index], so an
 * out-of-range index throws.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.FavoriteItem

class SongItemNullContentType(
    private val items: List<FavoriteItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
