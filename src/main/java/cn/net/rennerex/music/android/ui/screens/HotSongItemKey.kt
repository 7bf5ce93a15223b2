/*
 * Builds a hot-song row key from its index and item.
 */
package cn.net.rennerex.music.android.ui.screens

internal class HotSongItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
