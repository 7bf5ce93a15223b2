/*
 * A function object that yields null for every item, of any type.
 */
package cn.net.rennerex.music.android.ui.screens

/**
 * Returns null for every item, whatever its type or value.
 */
object AlbumGridNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
