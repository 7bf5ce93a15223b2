/*
 * Maps a list index to the key of the item at that index.
 */
package cn.net.rennerex.music.android.ui.screens

class ItemsDefaultKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
