/*
 * A singleton function whose declared result type Nothing? lets it return only null.
 */
package cn.net.rennerex.music.android.ui.screens

/**
 * Returns null for every item, whatever its type or value.
 */
object PlaylistGridNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
