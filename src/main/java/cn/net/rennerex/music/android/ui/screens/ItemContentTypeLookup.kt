package cn.net.rennerex.music.android.ui.screens

/** Resolves the content type of the item at the given index. */
internal class ItemContentTypeLookup(
    private val myContentType: (Any?) -> Any?,
    private val myItems: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within myItems, or myItems[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = myContentType(myItems[index])
}
