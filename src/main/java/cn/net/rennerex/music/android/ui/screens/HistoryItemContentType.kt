/*
 * Content-type lambda for history rows: reads items[index], which throws if out of range, and
 * returns null.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.PlayHistoryItem

class HistoryItemContentType(private val items: List<PlayHistoryItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
