/*
 * Maps an index to the content type of that CommentNotification; out-of-range indexes throw from
 * list access.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.CommentNotification

class ItemContentTypeAt(
    private val contentType: (CommentNotification) -> Any?,
    private val items: List<CommentNotification>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
