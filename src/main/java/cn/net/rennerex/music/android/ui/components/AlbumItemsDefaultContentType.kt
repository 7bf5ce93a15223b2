package cn.net.rennerex.music.android.ui.components

/**
 * Default content type for the album list items: no content type for any element.
 */
object AlbumItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every element puts all album items under one shared content type.
     */
    override fun invoke(element: Any?): Nothing? = null
}
