/*
 * Gives every search-history row the same null content type in the list.
 */
package cn.net.rennerex.music.android.ui.screens

internal class SearchHistoryItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
