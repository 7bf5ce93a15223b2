/*
 * Key function that ignores its argument and always returns null.
 */
package cn.net.rennerex.music.android.ui.screens

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
