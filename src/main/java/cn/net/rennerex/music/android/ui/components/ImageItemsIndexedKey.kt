package cn.net.rennerex.music.android.ui.components

/**
 * Key lookup for the indexed image grid items: applies the caller's key lambda to the index
 * and the image at that index.
 */
class ImageItemsIndexedKey(
    private val key: (Int, GalleryImage) -> Any,
    private val items: List<GalleryImage>,
) : (Int) -> Any {
    /**
     * The key lambda gets both the index and the image; index must be within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
