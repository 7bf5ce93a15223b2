/*
 * Computes a search-history row key from its index and the item there.
 */
package cn.net.rennerex.music.android.ui.screens

internal class SearchHistoryItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
