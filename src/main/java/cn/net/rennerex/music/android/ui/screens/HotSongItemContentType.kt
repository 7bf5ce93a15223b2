/*
 * Gives every hot-song row the same null content type.
 */
package cn.net.rennerex.music.android.ui.screens

internal class HotSongItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
