/*
 * Content-type function that gives null for any item.
 */
package cn.net.rennerex.music.android.ui.screens

object ItemsDefaultNullContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
