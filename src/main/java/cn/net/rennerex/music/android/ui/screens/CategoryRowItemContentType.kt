/*
 * Adapts a per-category content-type function to the index-based form lazy items use, reading from
 * the given list.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.Category

internal class CategoryRowItemContentType(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
