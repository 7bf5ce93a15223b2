package cn.net.rennerex.music.android.ui.screens

/**
 * Every valid index gives null, and out-of-range indexes throw.
 */
class RankTabNullContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Element is read only for its index check; rows share no content type.
        items[index]
        return null
    }
}
