/*
 * A single shared function that maps every item, even null, to null.
 */
package cn.net.rennerex.music.android.ui.screens

/**
 * Gives every item the same null result, so none are distinguished.
 */
object HomeScreenNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
