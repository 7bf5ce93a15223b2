/*
 * Returns null for every index, so all items share one content type; out-of-range indexes still
 * throw.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.SearchItem

class SearchResultsItemType(private val items: List<SearchItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
