package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.SearchItem

// Search results use no content type; the item is only looked up
internal class SearchResultsContentType(
    private val items: List<SearchItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index before returning null.
        items[index]
        return null
    }
}
