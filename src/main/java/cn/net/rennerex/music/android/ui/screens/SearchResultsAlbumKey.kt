/*
 * Turns an index into a key by passing it and its item to the supplied key function.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.SearchItem

class SearchResultsAlbumKey(private val key: (Int, SearchItem) -> Any, private val items: List<SearchItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
