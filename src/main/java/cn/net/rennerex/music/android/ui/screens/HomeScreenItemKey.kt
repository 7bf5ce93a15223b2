package cn.net.rennerex.music.android.ui.screens

// Maps a list index to the key of the item at that index.
class HomeScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; the key function never returns null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
