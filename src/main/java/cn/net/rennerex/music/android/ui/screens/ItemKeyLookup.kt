package cn.net.rennerex.music.android.ui.screens

/** Resolves the key of the item at the given index. */
internal class ItemKeyLookup(
    private val myKey: (Any?) -> Any?,
    private val myItems: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within myItems, or myItems[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = myKey(myItems[index])
}
