/*
 * Returns null for any item, giving every tile one shared content type.
 */
package cn.net.rennerex.music.android.ui.screens

internal object CategoryRowItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
