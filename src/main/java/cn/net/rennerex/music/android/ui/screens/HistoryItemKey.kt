/*
 * Adapts a key function of index and entry into the index-only key lambda a lazy list expects,
 * looking the entry up in items.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.PlayHistoryItem

class HistoryItemKey(
    private val key: (
        Int,
        PlayHistoryItem
    ) -> Any,
    private val items: List<PlayHistoryItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
