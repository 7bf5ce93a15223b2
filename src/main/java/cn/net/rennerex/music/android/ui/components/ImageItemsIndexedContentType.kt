package cn.net.rennerex.music.android.ui.components

/**
 * Default content type for the indexed image grid items: no content type for any element.
 */
class ImageItemsIndexedContentType(
    private val items: List<GalleryImage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the element keeps the out-of-range check; every item still gets null.
        items[index]
        return null
    }
}
