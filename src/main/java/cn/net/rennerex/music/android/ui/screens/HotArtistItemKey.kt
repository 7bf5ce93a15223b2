package cn.net.rennerex.music.android.ui.screens

/** itemsIndexed 的 key：按下标取出条目后交给 key 函数 */
internal class HotArtistItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws here, before key is ever called.
     */
    override fun invoke(i: Int) = key(i, items[i])
}
