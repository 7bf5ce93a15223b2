package cn.net.rennerex.music.android.ui.screens

// Maps a list index to the content type of the item at that index.
class HomeScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index rule as HomeScreenItemKey, but null content types are allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
