/*
 * Maps an index to the key of the CommentNotification at that position in the list.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.CommentNotification

class ItemKeyAt(
    private val key: (CommentNotification) -> Any,
    private val items: List<CommentNotification>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
