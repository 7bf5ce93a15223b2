/*
 * Content-type function that ignores its argument and always returns null.
 */
package cn.net.rennerex.music.android.ui.screens

object PlaylistRowNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
