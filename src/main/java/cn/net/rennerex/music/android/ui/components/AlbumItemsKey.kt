package cn.net.rennerex.music.android.ui.components

/**
 * Key lookup for the album list items in [AlbumSelectorBar]: applies the caller's key lambda
 * to the album at the given index.
 */
class AlbumItemsKey(
    private val key: (Album) -> Any,
    private val items: List<Album>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
