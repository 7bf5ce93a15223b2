package cn.net.rennerex.music.android.ui.components

/**
 * Content-type lookup for the album list items in [AlbumSelectorBar]: applies the caller's
 * content-type lambda to the album at the given index.
 */
class AlbumItemsContentType(
    private val contentType: (Album) -> Any?,
    private val items: List<Album>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException if index is outside items; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
