/*
 * Gives every item the same null content type; the lookup only makes an out-of-range index throw.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.SearchItem

class SearchResultsAlbumType(private val items: List<SearchItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
