/*
 * Turns an index-and-item key function into an index-only one.
 */
package cn.net.rennerex.music.android.ui.screens

internal class HotSearchItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
