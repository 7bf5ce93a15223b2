/*
 * Gives every hot-search row the same null content type.
 */
package cn.net.rennerex.music.android.ui.screens

internal class HotSearchItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
