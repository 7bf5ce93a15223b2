/*
 * Maps a list index to the content type of the item at that index.
 */
package cn.net.rennerex.music.android.ui.screens

class ItemsDefaultContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
