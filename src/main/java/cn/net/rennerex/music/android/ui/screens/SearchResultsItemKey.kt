package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.SearchItem

// Maps a list index to the caller-supplied key for the item at that position
class SearchResultsItemKey(private val key: (Int, SearchItem) -> Any, private val items: List<SearchItem>) : (Int) -> Any {
    /**
     * Maps an index to the caller's key; an index outside items throws.
     */
    override fun invoke(index: Int): Any {
        // Throws if index is outside items.
        return key(index, items[index])
    }
}
