/*
 * Maps an index to a key built from the index and element.
 */
package cn.net.rennerex.music.android.ui.screens

class RankTabKeyAt(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
