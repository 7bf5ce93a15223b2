package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.SearchItem

class SearchResultsItemKey(private val key: (Int, SearchItem) -> Any, private val items: List<SearchItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val func = this.key
        // Throws if index is outside items.
        return func.invoke(index, this.items[index])
    }
}
