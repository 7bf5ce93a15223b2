/*
 * A singleton (Any?) -> Any? function whose invoke ignores its argument, so callers always get
 * null.
 */
package cn.net.rennerex.music.android.ui.screens

object PlaylistItemNullContentType : (Any?) -> Any? {
    /**
     * Gives null for every item, whatever the item is.
     */
    override fun invoke(item: Any?): Any? = null
}
