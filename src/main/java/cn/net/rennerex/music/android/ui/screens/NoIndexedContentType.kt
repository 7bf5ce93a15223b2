/*
 * Returns a null content type for any index, but reads the item first so bad indexes throw.
 */
package cn.net.rennerex.music.android.ui.screens

import cn.net.rennerex.music.android.data.model.Music

class NoIndexedContentType(
    private val items: List<Music>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
